package com.belsaro.mdc.android.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.belsaro.mdc.android.gui.FrmMdcApp;

/**
 * Registered by MdcPackage for every bundle under the name MetricModule. Nothing in the app calls it
 * from Java, so it has only what every module has: the base's listener methods and constants.
 */
public class MetricModuleMdcReact extends AModuleMdcReact {

    public static final String NAME = "MetricModule";
    public static final String TAG = "METRIC_MODULE";

    public MetricModuleMdcReact(ReactApplicationContext reactContext, FrmMdcApp frmMdcApp, String moduleName) {
        super(reactContext, frmMdcApp, moduleName);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
