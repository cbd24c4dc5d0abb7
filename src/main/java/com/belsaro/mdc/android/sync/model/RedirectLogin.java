package com.belsaro.mdc.android.sync.model;

/**
 * Answer of a sign-in redirect: the server and area where the user signs in.
 */
public class RedirectLogin {

    private final String serverUrl;
    private final String serverArea;
    private final String appToken;

    public RedirectLogin(String serverUrl, String serverArea, String appToken) {
        this.serverUrl = serverUrl;
        this.serverArea = serverArea;
        this.appToken = appToken;
    }

    public String getServerUrl() { return serverUrl; }
    public String getServerArea() { return serverArea; }
}
