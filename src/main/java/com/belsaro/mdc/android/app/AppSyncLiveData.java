package com.belsaro.mdc.android.app;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.support.os.OSScheduler;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the server's data live while a user is logged: every "syncgetdataintervalsec" seconds
 * (server config; 0 or none: off) it runs a get-data-only sync, unless the device is offline or a
 * sync is already running. resume() starts it, or restarts it when the interval changed.
 */
public class AppSyncLiveData {

    public static final String TAG = "APP_SYNC_LIVE_DATA";

    private static final String INTERVAL_ID = "getdata";

    private static AppSyncLiveData instance;

    private OSScheduler mScheduler;
    private long mIntervalMs;

    private AppSyncLiveData() {
    }

    public static synchronized AppSyncLiveData getInstance() {
        if (instance == null) {
            instance = new AppSyncLiveData();
        }
        return instance;
    }

    public synchronized void resume() {
        long intervalMs = AppConfig.getInstance().getLongValue("syncgetdataintervalsec") * 1000L;
        if (mScheduler != null && intervalMs == mIntervalMs) {
            return;
        }
        if (mScheduler != null) {
            mScheduler.stop();
            mScheduler = null;
        }
        mIntervalMs = intervalMs;
        Logger.d(TAG, "resume() interval {} ms", intervalMs);
        if (intervalMs <= 0) {
            return;
        }
        // The scheduler ticks at once when started; that tick is skipped, so the syncs of the
        // resume that started it are not refused as already running.
        AtomicBoolean firstTick = new AtomicBoolean(true);
        mScheduler = new OSScheduler(id -> {
            if (!firstTick.getAndSet(false)) {
                syncGetData();
            }
        });
        mScheduler.addInterval(INTERVAL_ID, intervalMs, OSScheduler.EventThread.NEW);
        mScheduler.start();
    }

    private void syncGetData() {
        AppSyncProcess appSyncProcess = AppSyncProcess.getInstance();
        if (!AppLogin.getInstance().isLogged() || !App.getInstance().isNetworkAvailable() || appSyncProcess.isSyncDataRunning()) {
            return;
        }
        appSyncProcess.syncDataGetDataOnly(new AppSyncProcess.SyncDataCallback() {
            @Override
            public void onSuccess(boolean isSentAllData, boolean restartAppRequired, int sentRecordCount, AppSyncProcess.DataChanged dataChanged) {
                Logger.d(TAG, "get-data sync done, changed {}", dataChanged);
            }

            @Override
            public void onStartContest(int iContentType) {
            }

            @Override
            public void onFailure() {
                Logger.d(TAG, "get-data sync failed");
            }
        });
    }
}
