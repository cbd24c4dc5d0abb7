package com.belsaro.mdc.android.sync.model.response;

import com.belsaro.android.lib.model.JSONModel;

import java.util.HashMap;

/**
 * Sign-in answer of the MDC sync server: the user's profile and permissions, the extra data for
 * the login screen and the session where the user syncs.
 */
public final class RespLogin extends JSONModel {

    private RespUserProfile userProfile;
    private HashMap<String, String[]> permissions;
    private RespLoginExtraData loginExtraData;
    private RespLoginSession session;

    public RespUserProfile getUserProfile() { return userProfile; }
    public HashMap<String, String[]> getPermissions() { return permissions; }
    public RespLoginExtraData getLoginExtraData() { return loginExtraData; }
    public RespLoginSession getRespLoginSession() { return session; }
}
