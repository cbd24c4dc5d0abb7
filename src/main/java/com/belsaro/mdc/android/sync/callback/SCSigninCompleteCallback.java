/*
 * Base class for sign-in callbacks: subclasses must implement onFailure and onSuccess, while
 * onRedirectSuccess does nothing unless overridden. The status constants name failure reasons that
 * can be passed as the status argument of onFailure, alongside the error text and extra data.
 */
package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.model.RedirectActivation;
import com.belsaro.mdc.android.sync.model.RedirectLogin;
import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.SigninExtraData;

/**
 * Callback for login client
 */
public abstract class SCSigninCompleteCallback implements ICallback{

    public static final String STATUS_LOGIN_FAILED   = "LOGIN_FAILED";
    public static final String STATUS_PASSWORD_EXPIRED   = "PASSWORD_EXPIRED";
    public static final String STATUS_USER_NOT_VERIFIED   = "USER_NOT_VERIFIED";

    public static final String STATUS_REDIRECT_USER_NOT_FOUND   = "REDIRECT_USER_NOT_FOUND";
    public static final String STATUS_REDIRECT_PROVIDER_NOT_SUPPORTED   = "REDIRECT_PROVIDER_NOT_SUPPORTED";


    /**
     * Callback
     */
    public abstract void onFailure(String status, String error, SigninExtraData signinExtraData);
    /**
     * Success carries both a redirect-login model and the sign-in result.
     */
    public abstract void onSuccess(RedirectLogin redirectLogin, Signin signin);

    /**
     * Empty by default, so subclasses that do not handle redirect activation can ignore it.
     */
    public void onRedirectSuccess(RedirectActivation redirectActivation) {
    }
}
