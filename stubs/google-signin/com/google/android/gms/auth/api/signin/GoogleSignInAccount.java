/*
 * Stand-in for Google Sign-In's account (play-services-auth): what the account picker gave back.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String mEmail;
    private final String mDisplayName;
    private final String mIdToken;

    GoogleSignInAccount(String email, String displayName, String idToken) {
        mEmail = email;
        mDisplayName = displayName;
        mIdToken = idToken;
    }

    /** Null unless the options asked for the e-mail. */
    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    /** Null unless the options asked for an ID token. */
    public String getIdToken() {
        return mIdToken;
    }
}
