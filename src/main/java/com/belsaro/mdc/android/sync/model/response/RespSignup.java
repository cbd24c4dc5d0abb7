/*
 * Sign-up answer read from JSON: the server's note, read straight into SignupExtraData, and
 * whether a verification code was sent.
 */
package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.mdc.android.sync.model.SignupExtraData;

/**
 * Answer of the sign-up call.
 */
public final class RespSignup extends JSONModel {

    private SignupExtraData signupExtraData;
    /**
     * Stays false unless the parsed answer sets it.
     */
    private boolean verificationCodeSent;

    public SignupExtraData getSignupExtraData() { return signupExtraData; }
    public boolean isVerificationCodeSent() { return verificationCodeSent; }
}
