/*
 * Stand-in for Play in-app update (com.google.android.play:app-update): the app store cannot be
 * reached here. Gives the manager that asks the store for the app's update state.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {

    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context.getApplicationContext());
    }
}
