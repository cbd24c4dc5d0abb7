package com.belsaro.mdc.android.sync.model.request;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Body of the "send reset code" call: whose password, and through which of the contact methods the
 * server listed the one-time code goes.
 */
public class ReqResetPasswordSendOTP extends JSONModel {

    private final String username;
    private final String contactMethodId;

    public ReqResetPasswordSendOTP(String username, String contactMethodId) {
        this.username = username;
        this.contactMethodId = contactMethodId;
    }
}
