package com.belsaro.mdc.android.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.belsaro.mdc.android.gui.FrmMdcApp;

/**
 * Tells the bottom bar bundle's JavaScript when a sync ends and which button to show as selected
 * (the id a push named, or "").
 */
public class GuiBottombarModuleMdcReact extends AModuleMdcReact {

    public static final String NAME = "GuiBottombarModule";
    public static final String TAG = "GUI_BOTTOMBAR_MODULE";

    private static final String EVENT_NAME_SYNC_END = "SYNC_END";
    private static final String EVENT_NAME_BUTTON_ID_SELECT = "BUTTON_ID_SELECT";

    public GuiBottombarModuleMdcReact(ReactApplicationContext reactContext, FrmMdcApp frmMdcApp, String moduleName) {
        super(reactContext, frmMdcApp, moduleName);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public void sendEventSyncEnd() {
        sendEvent(EVENT_NAME_SYNC_END);
    }

    public void sendEventButtonIdSelect(String btnId) {
        sendEvent(EVENT_NAME_BUTTON_ID_SELECT, btnId);
    }
}
