package com.belsaro.mdc.android.sync.model.request;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Body of the password reset: the one-time code the user received and the new password.
 */
public class ReqResetPasswordReset extends JSONModel {

    private final String username;
    private final String otp;
    private final String newPassword;

    public ReqResetPasswordReset(String username, String otp, String newPassword) {
        this.username = username;
        this.otp = otp;
        this.newPassword = newPassword;
    }
}
