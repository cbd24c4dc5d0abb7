package com.belsaro.mdc.android.sync.model;

/**
 * Result of a sign-up. When a verification code was sent, the user must confirm it before signing
 * in, so no sign-in follows.
 */
public class Signup {

    private final SignupExtraData signupExtraData;
    private final boolean verificationCodeSent;

    public Signup(SignupExtraData signupExtraData, boolean verificationCodeSent) {
        this.signupExtraData = signupExtraData;
        this.verificationCodeSent = verificationCodeSent;
    }

    public boolean isVerificationCodeSent() { return verificationCodeSent; }
}
