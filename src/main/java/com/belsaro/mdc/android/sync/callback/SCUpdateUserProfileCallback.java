/*
 * Callback for a profile update: success has no data; failure has an error status.
 */
package com.belsaro.mdc.android.sync.callback;

public abstract class SCUpdateUserProfileCallback implements ICallback {

    public abstract void onSuccess();
    public abstract void onFailure(String errorStatus);
}
