package com.belsaro.mdc.android.support.location.config;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;

/**
 * Location tracker settings, read from the server's config: whether the tracker runs, whether it
 * keeps running when the app is shut down, and how often and after how many metres it takes a
 * position. reload() reads them again after a sync changed the config.
 */
public class LocationParams {

    public static final String TAG = "LOCATION_PARAMS";

    private static final long DEF_INTERVAL_SEC = 60;

    private static LocationParams instance;

    private final App mApp;
    private boolean mEnabled;
    private boolean mBackground;
    private long mIntervalMs;
    private float mMinDistanceMeters;

    private LocationParams(App app) {
        mApp = app;
        reload();
    }

    /** The settings of the running App (a new App instance reads its own config). */
    public static synchronized LocationParams getInstance() {
        App app = App.getInstance();
        if (instance == null || instance.mApp != app) {
            instance = new LocationParams(app);
        }
        return instance;
    }

    public synchronized void reload() {
        AppConfig config = AppConfig.getInstance();
        mEnabled = config.getBooleanValue("locationtrackerenabled");
        mBackground = config.getBooleanValue("locationtrackerbackground");
        long intervalSec = config.getLongValue("locationtrackerintervalsec");
        mIntervalMs = (intervalSec > 0 ? intervalSec : DEF_INTERVAL_SEC) * 1000L;
        mMinDistanceMeters = Math.max(0, config.getIntValue("locationtrackermindistancem"));
        Logger.d(TAG, "reload() enabled {}, background {}, interval {} ms, distance {} m", mEnabled, mBackground, mIntervalMs, mMinDistanceMeters);
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    /** The tracker keeps running when the app shuts down. */
    public synchronized boolean getBackground() {
        return mBackground;
    }

    public synchronized long getIntervalMs() {
        return mIntervalMs;
    }

    public synchronized float getMinDistanceMeters() {
        return mMinDistanceMeters;
    }
}
