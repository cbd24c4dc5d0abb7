package com.belsaro.mdc.android.sync.model;

/**
 * The user as the server knows it now, and whether the password must be changed.
 */
public class UserStatus {

    private final UserProfile userProfile;
    private final long passwordExpirationUtc;
    private final boolean passwordExpired;

    public UserStatus(UserProfile userProfile, long passwordExpirationUtc, boolean passwordExpired) {
        this.userProfile = userProfile;
        this.passwordExpirationUtc = passwordExpirationUtc;
        this.passwordExpired = passwordExpired;
    }

    public boolean getPasswordExpired() { return passwordExpired; }
}
