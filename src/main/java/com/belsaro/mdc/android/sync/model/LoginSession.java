package com.belsaro.mdc.android.sync.model;

import java.util.HashMap;

/**
 * Where the signed-in user syncs: server URL and area, with the token and rights the sign-in gave.
 */
public class LoginSession {

    private final String syncUrl;
    private final String syncArea;
    private final String appToken;
    private final String[] groups;
    private final HashMap<String, String[]> permissions;

    public LoginSession(String syncUrl, String syncArea, String appToken, String[] groups, HashMap<String, String[]> permissions) {
        this.syncUrl = syncUrl;
        this.syncArea = syncArea;
        this.appToken = appToken;
        this.groups = groups;
        this.permissions = permissions;
    }

    public String getSyncUrl() { return syncUrl; }
    public String getSyncArea() { return syncArea; }
}
