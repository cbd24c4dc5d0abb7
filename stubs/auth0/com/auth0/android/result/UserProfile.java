/*
 * Stand-in for the Auth0 SDK's user profile (com.auth0.android:auth0), read from the claims of the
 * ID token: e-mail, name, the user's and the app's metadata, and the other claims as extra info.
 */
package com.auth0.android.result;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UserProfile {

    private final Map<String, Object> mClaims;

    UserProfile(Map<String, Object> claims) {
        mClaims = claims;
    }

    public String getEmail() {
        return (String) mClaims.get("email");
    }

    public String getName() {
        return (String) mClaims.get("name");
    }

    public Map<String, Object> getUserMetadata() {
        return metadata("user_metadata");
    }

    public Map<String, Object> getAppMetadata() {
        return metadata("app_metadata");
    }

    public Map<String, Object> getExtraInfo() {
        Map<String, Object> extraInfo = new HashMap<>(mClaims);
        extraInfo.keySet().removeAll(Arrays.asList("email", "name", "user_metadata", "app_metadata"));
        return extraInfo;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> metadata(String claim) {
        Object metadata = mClaims.get(claim);
        return metadata instanceof Map ? (Map<String, Object>) metadata : new HashMap<>();
    }
}
