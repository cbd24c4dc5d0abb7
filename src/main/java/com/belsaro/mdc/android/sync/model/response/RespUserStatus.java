package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Answer of the user status call: the profile and the password's expiry.
 */
public final class RespUserStatus extends JSONModel {

    private RespUserProfile userProfile;
    private long passwordExpirationUtc;
    private boolean passwordExpired;

    public RespUserProfile getUserProfile() { return userProfile; }
    public long getPasswordExpirationUtc() { return passwordExpirationUtc; }
    public boolean getPasswordExpired() { return passwordExpired; }
}
