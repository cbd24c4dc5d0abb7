package com.belsaro.mdc.android.sync.model;

/**
 * Answer of a sign-up redirect: the server and area where the new user is created.
 */
public class RedirectSignup {

    private final String serverUrl;
    private final String serverArea;

    public RedirectSignup(String serverUrl, String serverArea) {
        this.serverUrl = serverUrl;
        this.serverArea = serverArea;
    }

    public String getServerUrl() { return serverUrl; }
    public String getServerArea() { return serverArea; }
}
