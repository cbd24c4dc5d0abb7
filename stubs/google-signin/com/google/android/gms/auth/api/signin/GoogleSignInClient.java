/*
 * Stand-in for Google Sign-In's client (play-services-auth): its sign-in intent opens the account
 * picker (SignInHubActivity), whose activity result GoogleSignIn.getSignedInAccountFromIntent reads.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class GoogleSignInClient {

    private final Activity mActivity;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        mActivity = activity;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        return new Intent(mActivity, SignInHubActivity.class)
                .putExtra(SignInHubActivity.EXTRA_SERVER_CLIENT_ID, mOptions.mServerClientId)
                .putExtra(SignInHubActivity.EXTRA_REQUEST_EMAIL, mOptions.mRequestEmail);
    }
}
