/*
 * Callback for the user's current status: a UserStatus on success, or an error status and message
 * on failure.
 */
package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.model.UserStatus;

public abstract class SCUserStatusCallback implements ICallback {

    public abstract void onSuccess(UserStatus userStatus);
    public abstract void onFailure(String errorStatus, String errorMessage);
}
