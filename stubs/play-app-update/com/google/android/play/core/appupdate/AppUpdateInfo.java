/*
 * Stand-in for Play in-app update's answer: whether the store has a newer version, and which
 * update types (immediate, flexible) it allows for it.
 */
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {

    private final boolean mUpdateAvailable;

    AppUpdateInfo(boolean updateAvailable) {
        mUpdateAvailable = updateAvailable;
    }

    public int updateAvailability() {
        return mUpdateAvailable ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
    }

    /** Every type is allowed for an available update, none otherwise. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return mUpdateAvailable;
    }
}
