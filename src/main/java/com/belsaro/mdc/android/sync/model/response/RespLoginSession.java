package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

/**
 * Session part of the MDC sync server's sign-in answer.
 */
public final class RespLoginSession extends JSONModel {

    private String syncUrl;
    private String syncArea;
    private String appToken;

    public String getSyncUrl() { return syncUrl; }
    public String getSyncArea() { return syncArea; }
    public String getAppToken() { return appToken; }
}
