package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Answer of a sign-up redirect: the server and area where the new user is created.
 */
public final class RespRedirectSignup extends JSONModel {

    private String syncUrl;
    private String syncArea;

    public String getSyncUrl() { return syncUrl; }
    public String getSyncArea() { return syncArea; }
}
