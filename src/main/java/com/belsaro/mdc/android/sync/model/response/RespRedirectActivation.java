package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Answer of an activation redirect: the device's server and area, and the provider and one-time
 * token with which it signs in there.
 */
public final class RespRedirectActivation extends JSONModel {

    private String syncUrl;
    private String syncArea;
    private String authProvider;
    private String authIdToken;
    private String appToken;

    public String getSyncUrl() { return syncUrl; }
    public String getSyncArea() { return syncArea; }
    public String getAuthProvider() { return authProvider; }
    public String getAuthIdToken() { return authIdToken; }
    public String getAppToken() { return appToken; }
}
