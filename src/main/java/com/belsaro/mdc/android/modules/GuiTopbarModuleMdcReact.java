package com.belsaro.mdc.android.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.belsaro.mdc.android.gui.FrmMdcApp;

/**
 * Tells the JavaScript of the bundle in front of the toolbar's button clicks: a right button by
 * its menu id, the left one by its index.
 */
public class GuiTopbarModuleMdcReact extends AModuleMdcReact {

    public static final String NAME = "GuiTopbarModule";
    public static final String TAG = "GUI_TOPBAR_MODULE";

    private static final String EVENT_NAME_RIGHT_BUTTON_CLICK = "RIGHT_BUTTON_CLICK";
    private static final String EVENT_NAME_LEFT_BUTTON_CLICK = "LEFT_BUTTON_CLICK";

    public GuiTopbarModuleMdcReact(ReactApplicationContext reactContext, FrmMdcApp frmMdcApp, String moduleName) {
        super(reactContext, frmMdcApp, moduleName);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public void sendEventRightButtonClick(int menuId) {
        sendEvent(EVENT_NAME_RIGHT_BUTTON_CLICK, menuId);
    }

    public void sendEventLeftButtonClick(int menuIndex) {
        sendEvent(EVENT_NAME_LEFT_BUTTON_CLICK, menuIndex);
    }
}
