/*
 * Small React Native utilities: a synchronous random UUID, closing the activity, opening the
 * device location settings, and reading or setting the window's screen brightness through the
 * FrmMdcApp activity.
 */
package com.belsaro.mdc.android.modules;

import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.belsaro.mdc.android.app.AppLocation;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.support.os.OSUiThread;

import java.util.UUID;

public class UtilModuleMdcReact extends AModuleMdcReact {
    public static final String NAME = "UtilModule";
    public static final String TAG = "UTIL_MODULE";

    public UtilModuleMdcReact(ReactApplicationContext reactContext, FrmMdcApp frmMdcApp, String moduleName) {
        super(reactContext, frmMdcApp, moduleName);
    }


    @Override
    public String getName() {
        return UtilModuleMdcReact.NAME;
    }


    /**
     * Blocking synchronous, so JavaScript gets the string as a direct return value instead of a
     * promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getUUID() {
        return UUID.randomUUID().toString();
    }

    @ReactMethod
    public void exitApp() {
        getFrmMdcApp().finish();
    }

    @ReactMethod
    public void openLocationSettings(final Promise promise) {
        AppLocation appLocation = AppLocation.getInstance();
        // The promise resolves as soon as the message is requested and does not report what the
        // user chose.
        appLocation.showMessageDeviceLocationSettings(getFrmMdcApp(), null);

        promise.resolve(null);
    }

    @ReactMethod
    public void getBrightnessLevel(final Promise promise) {
        // Returns the window's override value, which is -1 when the window keeps the system
        // brightness.
        promise.resolve(getFrmMdcApp().getWindow().getAttributes().screenBrightness);
    }

    @ReactMethod
    public void setBrightnessLevel(float brightnessLevel) {
        // Window attributes are changed on the UI thread; 0 to 1 sets the level and a negative
        // value restores the system brightness.
        OSUiThread.run(() -> {
            WindowManager.LayoutParams lp = getFrmMdcApp().getWindow().getAttributes();
            lp.screenBrightness = brightnessLevel;
            getFrmMdcApp().getWindow().setAttributes(lp);
        });
    }

}
