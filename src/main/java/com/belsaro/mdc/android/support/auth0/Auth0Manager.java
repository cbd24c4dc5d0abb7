/*
 * Signs the user in through Auth0's web login page, stores the id token, access token and expiry
 * in milliseconds in private preferences, then passes email, name and id token to the
 * LoginCallback. checkSession reads those same preferences synchronously and reports through
 * FinishCallback whether an access token is stored and its expiry is still ahead. The static
 * getters let code holding only a Context read the stored tokens. checkSession can report true
 * only after a login has stored credentials.
 */
package com.belsaro.mdc.android.support.auth0;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.Callback;
import com.auth0.android.provider.WebAuthProvider;
import com.auth0.android.result.Credentials;
import com.auth0.android.result.UserProfile;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.support.callback.FinishCallback;

/**
 * Auth0 sign-in through its login page. The tokens of the last sign-in are kept with their expiry
 * in a private SharedPreferences file; the session holds until they expire.
 */
public class Auth0Manager {

    public static final String TAG = "AUTH0_MANAGER";

    private static final String FILE_PREFS = "FilePrefs_Auth0MDC";
    private static final String IDTOKEN = "auth0idtoken";
    private static final String TOKEN = "auth0token";
    private static final String EXPIRES_AT = "auth0expiresat";

    public interface LoginCallback {
        void onSuccess(String sUserEmail, String sUserName, String sIdToken, UserProfile userProfile);
        void onFailure();
    }

    private final Activity mActivity;

    public Auth0Manager(Activity activity) {
        mActivity = activity;
    }

    /** Both outcomes reach the callback on the main thread. */
    public void login(final LoginCallback callback) {
        WebAuthProvider.login(mActivity, new Callback<Credentials, AuthenticationException>() {
            @Override
            public void onSuccess(Credentials credentials) {
                Logger.d(TAG, "login() onSuccess");
                // apply() updates the in-memory preferences at once and writes the file in the
                // background, so code run from callback.onSuccess already sees the new tokens.
                getSharedPreferences(mActivity).edit()
                        .putString(IDTOKEN, credentials.getIdToken())
                        .putString(TOKEN, credentials.getAccessToken())
                        .putLong(EXPIRES_AT, credentials.getExpiresAt().getTime())
                        .apply();
                UserProfile userProfile = credentials.getUser();
                callback.onSuccess(userProfile.getEmail(), userProfile.getName(), credentials.getIdToken(), userProfile);
            }

            @Override
            public void onFailure(AuthenticationException error) {
                Logger.e(TAG, error, "login() onFailure");
                // The callback gets no error detail; the cause is only in the log.
                callback.onFailure();
            }
        });
    }

    /** done is true while the tokens of the last sign-in have not expired. */
    public void checkSession(FinishCallback callback) {
        SharedPreferences prefs = getSharedPreferences(mActivity);
        // An expiry never stored reads as 0, so it counts as expired: with expiry 1000 and now
        // 2000 the result is false.
        callback.onFinish(prefs.getString(TOKEN, null) != null && prefs.getLong(EXPIRES_AT, 0) > System.currentTimeMillis());
    }

    /**
     * Null when no sign-in has stored a token.
     */
    public static String getIdToken(Context context) {
        return getSharedPreferences(context).getString(IDTOKEN, null);
    }

    public static String getAccessToken(Context context) {
        return getSharedPreferences(context).getString(TOKEN, null);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(FILE_PREFS, Context.MODE_PRIVATE);
    }
}
