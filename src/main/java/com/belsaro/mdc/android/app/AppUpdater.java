/*
 * Rate-limits update checks with the Play Core update service to one every five minutes for the
 * whole process. When the store reports an available update that allows the immediate flow, it
 * asks the given activity to show FrmStoreAppUpdate as a non-mandatory form. A lazily created
 * single instance holds the time of the last check, so every caller shares one throttle.
 * checkUpdate applies the time gate, checkPlayStoreVersion sends the asynchronous request,
 * onPlayStoreVersion filters the answer, and showUpdateMessage hands the form request to
 * OSUiThread.run.
 */
package com.belsaro.mdc.android.app;

import android.os.Bundle;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.gui.FrmStoreAppUpdate;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;
import com.belsaro.mdc.android.support.os.OSUiThread;

import java.util.concurrent.TimeUnit;

public class AppUpdater {
    public static final String TAG = "APP_UPDATER";
    /**
     * Five minutes is 300000 ms; calls that come closer together than this are dropped, not
     * queued.
     */
    private static final long MIN_INTERVAL_TO_CHECK_MILLIS = TimeUnit.MINUTES.toMillis(5);
    private static AppUpdater INSTANCE = null;

    /**
     * Zero lets the first call pass, because the current epoch time minus zero is far above 300000
     * ms.
     */
    private long mLastCheckUpdate = 0;

    private AppUpdater() {
    }

    /**
     * The instance is created on the first call and reused afterwards, so mLastCheckUpdate carries
     * over from one activity to the next.
     */
    public static AppUpdater getInstance(){
        if (INSTANCE == null){
            INSTANCE = new AppUpdater();
        }
        return INSTANCE;
    }

    public void checkUpdate(MdcBaseActivity mdcBaseActivity) {
        // If last interval check is min than MIN_INTERVAL_TO_CHECK_MILLIS, return immediately
        long currentMillis = System.currentTimeMillis();
        // Example: with the last check at T, a call at T plus 240000 ms gives 240000 < 300000, so
        // it returns without contacting the store; a call at T plus 300000 runs the check.
        if (currentMillis - mLastCheckUpdate < MIN_INTERVAL_TO_CHECK_MILLIS) {
            return;
        }
        // Set the new mLastCheckUpdate time and go on
        mLastCheckUpdate = System.currentTimeMillis();

        // The time is stamped before the request is sent, so a request that later fails still
        // blocks another attempt for five minutes.
        checkPlayStoreVersion(mdcBaseActivity);
    }

    //----------------------------------------------------------------------------------------------
    // CHECK VERSION FROM GOOGLE PLAY SERVICE
    //----------------------------------------------------------------------------------------------
    private void checkPlayStoreVersion(MdcBaseActivity mdcBaseActivity) {
        // The store answers on the main thread; a failed request leaves the app as it is
        AppUpdateManagerFactory.create(mdcBaseActivity).getAppUpdateInfo()
                .addOnSuccessListener(appUpdateInfo -> onPlayStoreVersion(mdcBaseActivity, appUpdateInfo))
                .addOnFailureListener(e -> Logger.e(TAG, e, "checkPlayStoreVersion"));
    }

    private void onPlayStoreVersion(MdcBaseActivity mdcBaseActivity, AppUpdateInfo appUpdateInfo) {
        // Show the update form only when an immediate update is available
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                // The flag is always false here, so the form never receives mandatory set to true;
                // exceptions are logged rather than thrown out of the success listener.
                showUpdateMessage(mdcBaseActivity, false);
            } catch (Exception e) {
                Logger.e(TAG, e, true);
            }
        }
    }

    private void showUpdateMessage(final MdcBaseActivity mdcBaseActivity, final boolean isMandatory) {
        OSUiThread.run(() -> {
            // The flag reaches the form in a Bundle under the key "mandatory".
            Bundle params = new Bundle();
            params.putBoolean("mandatory", isMandatory);
            mdcBaseActivity.showForm(FrmStoreAppUpdate.class, params, null);
        }, 5000);
    }

    private static class AppUpdate {
        private CurrentVersion currentVersion;
    }

    private static class CurrentVersion {
        private final int versioncode;
        private final boolean mandatoryupdate;

        private Message[] messages;

        private CurrentVersion() {
            versioncode = 0;
            mandatoryupdate = false;
        }
    }

    private static class Message {
        private final String lang;
        private final String messagetitle;
        private final String messagetext;

        private Message() {
            lang = "";
            messagetitle = "";
            messagetext = "";
        }
    }
}
