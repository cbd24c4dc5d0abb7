package com.belsaro.mdc.android.sync.model;

import java.util.EnumSet;

/**
 * The server's sign-in configuration: its public key, which account functions it offers, and how
 * an activation code can reach the user.
 */
public class SigninConfig {

    public enum ContactMethodType {
        SMS, EMAIL, SERVER
    }

    private final String publicKeyType;
    private final String publicKey;
    private final boolean signUpEnabled;
    private final boolean resetPasswordEnabled;
    private final boolean requireVerification;
    private final EnumSet<ContactMethodType> activationMethods;

    public SigninConfig(String publicKeyType, String publicKey, boolean signUpEnabled, boolean resetPasswordEnabled,
                        boolean requireVerification, EnumSet<ContactMethodType> activationMethods) {
        this.publicKeyType = publicKeyType;
        this.publicKey = publicKey;
        this.signUpEnabled = signUpEnabled;
        this.resetPasswordEnabled = resetPasswordEnabled;
        this.requireVerification = requireVerification;
        this.activationMethods = activationMethods;
    }
}
