package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Answer of a sign-in redirect: the user's server and area.
 */
public final class RespRedirectLogin extends JSONModel {

    private String syncUrl;
    private String syncArea;
    private String appToken;

    public String getSyncUrl() { return syncUrl; }
    public String getSyncArea() { return syncArea; }
    public String getAppToken() { return appToken; }
}
