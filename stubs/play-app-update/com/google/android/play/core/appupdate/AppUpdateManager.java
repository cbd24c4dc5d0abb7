/*
 * Stand-in for Play in-app update's manager. The store's published version code is a setting:
 * the key "versioncode" of the private preferences "com.google.android.play.core.appupdate"
 * (what the store would publish). Without it the store has this very version: no update.
 */
package com.google.android.play.core.appupdate;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AppUpdateManager {

    public static final String PREFERENCES_NAME = "com.google.android.play.core.appupdate";
    public static final String KEY_STORE_VERSION_CODE = "versioncode";

    private final Context mContext;

    AppUpdateManager(Context context) {
        mContext = context;
    }

    /** The task's listeners run on the main thread, as with the library. */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        try {
            long installed = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).getLongVersionCode();
            long store = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getLong(KEY_STORE_VERSION_CODE, installed);
            return Tasks.forResult(new AppUpdateInfo(store > installed));
        } catch (PackageManager.NameNotFoundException e) {
            return Tasks.forException(e);
        }
    }
}
