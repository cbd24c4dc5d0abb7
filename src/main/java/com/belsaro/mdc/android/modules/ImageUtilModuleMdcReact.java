package com.belsaro.mdc.android.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.belsaro.mdc.android.gui.FrmMdcApp;

/**
 * Registered by MdcPackage for every bundle under the name ImageUtilModule. Nothing in the app calls it
 * from Java, so it has only what every module has: the base's listener methods and constants.
 */
public class ImageUtilModuleMdcReact extends AModuleMdcReact {

    public static final String NAME = "ImageUtilModule";
    public static final String TAG = "IMAGE_UTIL_MODULE";

    public ImageUtilModuleMdcReact(ReactApplicationContext reactContext, FrmMdcApp frmMdcApp, String moduleName) {
        super(reactContext, frmMdcApp, moduleName);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
