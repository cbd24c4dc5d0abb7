/*
 * Stand-in for the Facebook SDK's access token (facebook-core): the token the login dialog issued.
 */
package com.facebook;

public class AccessToken {

    private final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
