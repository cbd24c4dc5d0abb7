/*
 * Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging). FCM's
 * servers cannot be reached from here, so the registration token is issued on this device: a
 * random token made on the first request and kept in the app's private preferences, so every later
 * request gives the same one, as FCM does until the app's data is cleared.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FirebaseMessaging {

    private static final String PREFERENCES_NAME = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance = null;

    private final Context mContext;
    // The token is read and written off the caller's thread, like the library's own work
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    private FirebaseMessaging(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    /** The listeners of the task run on the main thread, as with the library. */
    public Task<String> getToken() {
        return Tasks.call(mExecutor, this::getOrIssueToken);
    }

    private String getOrIssueToken() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] random = new byte[96];
            new SecureRandom().nextBytes(random);
            token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
