package com.belsaro.mdc.android.support.barcode;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.support.barcode.intentbarcode.IntentBarcodeParams;
import com.belsaro.mdc.android.support.os.OSUiThread;

import java.lang.ref.WeakReference;

/**
 * The integrated barcode readers the configuration turns on, and where their codes go. Three
 * readers exist: one reached over IP (config "barcodeip", host:port), one whose scanner app sends
 * each code in a broadcast intent (config "barcodeintent", the intent's action and extra as JSON)
 * and a KDC scanner paired over Bluetooth (config "barcodekdc"). A code read is typed, followed by
 * Enter, into the view that has the focus in the activity in front, as a keyboard scanner would.
 */
public class BarcodeManager implements AppConfig.ParamsKeys {
    public static final String TAG = "BARCODE_MANAGER";

    public static final String CONFIG_BARCODE_IP = "barcodeip";
    public static final String CONFIG_BARCODE_INTENT = "barcodeintent";
    public static final String CONFIG_BARCODE_KDC = "barcodekdc";

    private static WeakReference<Activity> sResumedActivity = new WeakReference<>(null);
    private static boolean sTracking = false;

    public static boolean isIntegratedBarcodeIPEnabled() {
        return !StringUtils.trim(AppConfig.getInstance().getStringValue(CONFIG_BARCODE_IP)).isEmpty();
    }

    /** The intent reader's parameters, null when it is off or its configuration can't be read */
    public static IntentBarcodeParams isIntegratedBarcodeIntentEnabled() {
        String json = StringUtils.trim(AppConfig.getInstance().getStringValue(CONFIG_BARCODE_INTENT));
        if (json.isEmpty()) {
            return null;
        }
        try {
            IntentBarcodeParams params = IntentBarcodeParams.fromJson(json, IntentBarcodeParams.class);
            return params.getAction().isEmpty() ? null : params;
        } catch (Exception e) {
            Logger.e(TAG, e, "barcode intent config {}", json);
            return null;
        }
    }

    public static boolean isKdcBarcodeEnabled() {
        return AppConfig.getInstance().getBooleanValue(CONFIG_BARCODE_KDC);
    }

    /** Called when a reader opens: from then on the activity in front is known */
    public static synchronized void trackResumedActivity() {
        if (sTracking) {
            return;
        }
        sTracking = true;
        App.getInstance().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { sResumedActivity = new WeakReference<>(activity); }
            @Override public void onActivityPaused(Activity activity) { sResumedActivity.clear(); }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** A code from any reader, from any thread; with no activity in front it is dropped */
    public static void onBarcodeRead(String code) {
        Logger.d(TAG, "barcode read {}", code);
        OSUiThread.run(() -> {
            Activity activity = sResumedActivity.get();
            if (activity == null) {
                Logger.w(TAG, "barcode {} dropped: no activity in front", code);
                return;
            }
            KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray());
            if (events != null) {
                for (KeyEvent event : events) {
                    activity.dispatchKeyEvent(event);
                }
            }
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        });
    }
}
