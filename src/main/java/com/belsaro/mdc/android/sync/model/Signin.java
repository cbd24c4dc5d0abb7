package com.belsaro.mdc.android.sync.model;

/**
 * Result of a sign-in: who signed in, what the login screen must show, and where the user syncs.
 */
public class Signin {

    private final UserProfile userProfile;
    private final SigninExtraData loginExtraData;
    private final LoginSession loginSession;

    public Signin(UserProfile userProfile, SigninExtraData loginExtraData, LoginSession loginSession) {
        this.userProfile = userProfile;
        this.loginExtraData = loginExtraData;
        this.loginSession = loginSession;
    }

    public UserProfile getUserProfile() { return userProfile; }
    public SigninExtraData getLoginExtraData() { return loginExtraData; }
    public LoginSession getLoginSession() { return loginSession; }
}
