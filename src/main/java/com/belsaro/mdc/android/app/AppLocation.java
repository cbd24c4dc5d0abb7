package com.belsaro.mdc.android.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;
import com.belsaro.mdc.android.gui.dialog.MessageDialog;
import com.belsaro.mdc.android.support.location.config.LocationParams;

/**
 * The location tracker: Android's LocationManager reports positions of the GPS and network
 * providers while it runs, at the interval and distance LocationParams gives. Also the device's
 * location switch, and the message that leads the user to its settings.
 */
public class AppLocation {

    public static final String TAG = "APP_LOCATION";

    /** What the tracker needs granted before it starts. */
    public static final String[] LOCATION_TRACKER_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private static AppLocation instance;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Logger.d(TAG, "location {} {} accuracy {} ({})", location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider());
        }
    };
    private boolean mRunning;

    private AppLocation() {
    }

    public static synchronized AppLocation getInstance() {
        if (instance == null) {
            instance = new AppLocation();
        }
        return instance;
    }

    private LocationManager getLocationManager() {
        return (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Whether the server's config asks for the tracker. */
    public boolean isLocationTrackerEnabled() {
        return LocationParams.getInstance().isEnabled();
    }

    /** Whether the device's location is on: for the given provider, or any of GPS and network for "". */
    public boolean isDeviceLocationEnabled(String whichProvider) {
        LocationManager manager = getLocationManager();
        if (manager == null) {
            return false;
        }
        if (whichProvider != null && !whichProvider.isEmpty()) {
            return manager.isProviderEnabled(whichProvider);
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** Starts the position updates of every enabled provider; needs the permissions granted. */
    public synchronized void startLocationTracker() {
        if (mRunning) {
            return;
        }
        LocationManager manager = getLocationManager();
        LocationParams params = LocationParams.getInstance();
        if (manager == null || App.checkSelfPermission(App.getInstance(), LOCATION_TRACKER_PERMISSIONS) != PackageManager.PERMISSION_GRANTED) {
            Logger.w(TAG, "startLocationTracker: location service or permission missing");
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                try {
                    manager.requestLocationUpdates(provider, params.getIntervalMs(), params.getMinDistanceMeters(), mListener, Looper.getMainLooper());
                    mRunning = true;
                } catch (SecurityException e) {
                    Logger.e(TAG, e, "startLocationTracker {}", provider);
                }
            }
        }
        Logger.d(TAG, "startLocationTracker running {}", mRunning);
    }

    public synchronized void stopLocationTracker() {
        LocationManager manager = getLocationManager();
        if (manager != null) {
            manager.removeUpdates(mListener);
        }
        mRunning = false;
        Logger.d(TAG, "stopLocationTracker");
    }

    /**
     * Tells the user that the device's location is off and opens its settings when they agree;
     * callback, when given, hears the agreement too.
     */
    public void showMessageDeviceLocationSettings(final MdcBaseActivity activity, final MessageDialog.DialogCallback callback) {
        // As at FrmMdcApp's logout question: this overload shows the first text as the message
        // and the next two on the confirm and cancel buttons.
        activity.showDialog(activity.getString(R.string.msg_app_location_device_location_off), activity.getString(R.string.lbl_ok), activity.getString(R.string.lbl_cancel), new MessageDialog.DialogCallback() {
            @Override
            public void onPositiveButton(String additionalData) {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                if (callback != null) {
                    callback.onPositiveButton(additionalData);
                }
            }
        });
    }
}
