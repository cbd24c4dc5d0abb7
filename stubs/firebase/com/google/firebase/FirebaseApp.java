/*
 * Stand-in for Firebase's app object (com.google.firebase:firebase-common; the Firebase services
 * cannot be reached from here). It only holds the application context, handed in at process start
 * by FirebaseInitProvider as the real library does, for FirebaseMessaging.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance = null;

    private final Context mApplicationContext;

    private FirebaseApp(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }

    /** Throws, as the library does, when nothing has initialized Firebase in this process. */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }
}
