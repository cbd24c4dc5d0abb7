/*
 * Sign-in configuration answer from the services, read from JSON. The fields have no setters and
 * keep whatever parsing writes into them.
 */
package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the sign-in configuration call. A method name this app does not know is read as null.
 */
public final class GOALRespSigninConfig extends JSONModel {

    /**
     * Uses the same three names as SigninConfig.ContactMethodType but is a separate type, so its
     * values must be converted to move between them.
     */
    public enum ContactMethodType {
        SMS, EMAIL, SERVER
    }

    private String publicKeyType;
    private String publicKey;
    private boolean signUpEnabled;
    private boolean resetPasswordEnabled;
    private boolean requireVerification;
    /**
     * Starts as an empty list, not null. The getter returns this list itself, not a copy.
     */
    private List<ContactMethodType> activationMethods = new ArrayList<>();

    public String getPublicKeyType() { return publicKeyType; }
    public String getPublicKey() { return publicKey; }
    public boolean isSignUpEnabled() { return signUpEnabled; }
    public boolean isResetPasswordEnabled() { return resetPasswordEnabled; }
    public boolean isRequireVerification() { return requireVerification; }
    public List<ContactMethodType> getActivationMethods() { return activationMethods; }
}
