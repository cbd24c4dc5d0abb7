/*
 * Callback for the server's sign-in configuration: a SigninConfig on success, or an error status
 * and message on failure.
 */
package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.model.SigninConfig;

public abstract class SCSigninConfigCallback implements ICallback {

    public abstract void onSuccess(SigninConfig signinConfig);
    public abstract void onFailure(String errorStatus, String errorMessage);
}
