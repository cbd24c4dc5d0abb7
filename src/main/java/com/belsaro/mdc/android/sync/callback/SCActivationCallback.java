package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.model.RedirectActivation;
import com.belsaro.mdc.android.sync.model.Signin;

/**
 * Activation steps: the redirect found the device's server, then the sign-in on it succeeded.
 */
public abstract class SCActivationCallback implements ICallback {

    public abstract void onRedirectSuccess(RedirectActivation redirectActivation);
    public abstract void onSigninSuccess(Signin signin);
    public abstract void onFailure(String errorStatus, String errorMessage);
}
