package com.belsaro.mdc.android.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.modules.util.NativeMapUtils;

import org.json.JSONObject;

/**
 * Tells a bundle's JavaScript when its view is shown, when it should hide and when new
 * parameters arrive for it (from a push, or a bundle opened again). The parameters travel as JSON
 * text and reach JavaScript as an object; text that is not a JSON object is not sent.
 */
public class BundleModuleMdcReact extends AModuleMdcReact {

    public static final String NAME = "BundleModule";
    public static final String TAG = "BUNDLE_MODULE";

    private static final String EVENT_NAME_DID_SHOW = "DID_SHOW";
    private static final String EVENT_NAME_SHOULD_HIDE = "SHOULD_HIDE";
    private static final String EVENT_NAME_NEW_PARAMS = "NEW_PARAMS";

    public BundleModuleMdcReact(ReactApplicationContext reactContext, FrmMdcApp frmMdcApp, String moduleName) {
        super(reactContext, frmMdcApp, moduleName);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public void sendEventDidShow(String jsonParams) {
        try {
            sendEvent(EVENT_NAME_DID_SHOW, NativeMapUtils.convertJsonToMap(new JSONObject(jsonParams)));
        } catch (Exception e) {
            Logger.e(TAG, e, "sendEventDidShow({})", jsonParams);
        }
    }

    /** moduleName is the bundle in front, mdcAnimation how it should go away */
    public void sendEventShouldHide(String moduleName, String mdcAnimation, String jsonParams) {
        try {
            WritableMap map = NativeMapUtils.convertJsonToMap(new JSONObject()
                    .put("moduleName", moduleName)
                    .put("animation", mdcAnimation)
                    .put("params", new JSONObject(jsonParams)));
            sendEvent(EVENT_NAME_SHOULD_HIDE, map);
        } catch (Exception e) {
            Logger.e(TAG, e, "sendEventShouldHide({})", jsonParams);
        }
    }

    public void sendEventNewParams(String jsonParams) {
        try {
            sendEvent(EVENT_NAME_NEW_PARAMS, NativeMapUtils.convertJsonToMap(new JSONObject(jsonParams)));
        } catch (Exception e) {
            Logger.e(TAG, e, "sendEventNewParams({})", jsonParams);
        }
    }
}
