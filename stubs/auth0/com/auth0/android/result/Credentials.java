/*
 * Stand-in for the Auth0 SDK's credentials (com.auth0.android:auth0): the tokens of a login, when
 * the access token expires, and the user profile the ID token's claims give.
 */
package com.auth0.android.result;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

public class Credentials {

    private final String mIdToken;
    private final String mAccessToken;
    private final Date mExpiresAt;

    public Credentials(String idToken, String accessToken, Date expiresAt) {
        mIdToken = idToken;
        mAccessToken = accessToken;
        mExpiresAt = expiresAt;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public Date getExpiresAt() {
        return mExpiresAt;
    }

    public UserProfile getUser() {
        String claims = new String(Base64.decode(mIdToken.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
        Map<String, Object> map = new Gson().fromJson(claims, new TypeToken<Map<String, Object>>() { }.getType());
        return new UserProfile(map);
    }
}
