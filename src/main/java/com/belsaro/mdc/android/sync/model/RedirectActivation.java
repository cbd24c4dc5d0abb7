package com.belsaro.mdc.android.sync.model;

/**
 * Answer of an activation redirect: the server and area the device belongs to, and the provider
 * and token with which it signs in there.
 */
public class RedirectActivation {

    private final String serverUrl;
    private final String serverArea;
    private final String authProvider;
    private final String authIdToken;
    private final String appToken;

    public RedirectActivation(String serverUrl, String serverArea, String authProvider, String authIdToken, String appToken) {
        this.serverUrl = serverUrl;
        this.serverArea = serverArea;
        this.authProvider = authProvider;
        this.authIdToken = authIdToken;
        this.appToken = appToken;
    }

    public String getServerUrl() { return serverUrl; }
    public String getServerArea() { return serverArea; }
}
