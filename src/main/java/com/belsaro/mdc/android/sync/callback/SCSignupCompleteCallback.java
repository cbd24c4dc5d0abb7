/*
 * Callback for the whole sign-up chain.
 */
package com.belsaro.mdc.android.sync.callback;

import com.belsaro.mdc.android.sync.model.RedirectSignup;
import com.belsaro.mdc.android.sync.model.Signin;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.SignupExtraData;

/**
 * Sign-up chain: redirect, sign-up and the sign-in that follows it.
 */
public abstract class SCSignupCompleteCallback implements ICallback {

    /**
     * Success hands over the three results of the chain together, in order: redirect, sign-up,
     * then the sign-in.
     */
    public abstract void onSuccess(RedirectSignup redirectSignup, Signup signup, Signin signin);
    /**
     * Failure passes the server's sign-up note with the status and message.
     */
    public abstract void onFailure(String errorStatus, String errorMessage, SignupExtraData extraData);
}
