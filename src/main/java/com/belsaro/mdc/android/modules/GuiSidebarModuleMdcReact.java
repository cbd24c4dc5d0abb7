package com.belsaro.mdc.android.modules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.belsaro.mdc.android.gui.FrmMdcApp;

/**
 * Tells the sidebar bundle's JavaScript when the sidebar opens or closes, when a sync ends and
 * which button to show as selected (the id a push named, or "").
 */
public class GuiSidebarModuleMdcReact extends AModuleMdcReact {

    public static final String NAME = "GuiSidebarModule";
    public static final String TAG = "GUI_SIDEBAR_MODULE";

    private static final String EVENT_NAME_DID_SHOW = "DID_SHOW";
    private static final String EVENT_NAME_SHOULD_HIDE = "SHOULD_HIDE";
    private static final String EVENT_NAME_SYNC_END = "SYNC_END";
    private static final String EVENT_NAME_BUTTON_ID_SELECT = "BUTTON_ID_SELECT";

    public GuiSidebarModuleMdcReact(ReactApplicationContext reactContext, FrmMdcApp frmMdcApp, String moduleName) {
        super(reactContext, frmMdcApp, moduleName);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public void sendEventDidShow() {
        sendEvent(EVENT_NAME_DID_SHOW);
    }

    public void sendEventShouldHide() {
        sendEvent(EVENT_NAME_SHOULD_HIDE);
    }

    public void sendEventSyncEnd() {
        sendEvent(EVENT_NAME_SYNC_END);
    }

    public void sendEventButtonIdSelect(String btnId) {
        sendEvent(EVENT_NAME_BUTTON_ID_SELECT, btnId);
    }
}
