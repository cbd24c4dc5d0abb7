/*
 * Manages React Native root views, one per JS module. Views are cached by module name and placed
 * into one of three layout containers: side, bottom or main. initModuleIfNeeded builds the bundle
 * path, checks that the bundle exists or that dev mode is on, and calls createRootView, which
 * builds a Hermes-backed ReactInstanceManager, wraps it in a hidden MdcReactRootView, starts the
 * app and caches the view. showModule later marks a cached view as active for its container and
 * detaches the other visible views there; a background thread waits for the React context, then a
 * handler attaches and resumes the view after a delay. Pause, resume and destroy reach every
 * cached manager, while intents, activity results, focus changes and most JS events reach only the
 * active main view or the views cached as "sidebar" and "bottombar".
 */
package com.belsaro.mdc.android.gui.support;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.hermes.reactexecutor.HermesExecutorFactory;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactInstanceManagerBuilder;
import com.facebook.react.ReactPackage;
import com.facebook.react.common.LifecycleState;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.FileNameUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppDevSettings;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.gui.view.MdcReactRootView;
import com.belsaro.mdc.android.modules.BundleModuleMdcReact;
import com.belsaro.mdc.android.modules.GuiBottombarModuleMdcReact;
import com.belsaro.mdc.android.modules.GuiSidebarModuleMdcReact;
import com.belsaro.mdc.android.modules.GuiTopbarModuleMdcReact;
import com.belsaro.mdc.android.modules.SyncModuleMdcReact;
import com.belsaro.mdc.android.modules.mdcpackage.MdcPackage;
import com.belsaro.mdc.android.modules.mdcpackage.MdcPackageList;
import com.belsaro.mdc.android.support.os.OSHandler;
import com.belsaro.mdc.android.util.ThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The {@code MdcReactRootViewManager} class used to control all operations on
 * {@link MdcReactRootView} used in application views.
 */
public class MdcReactRootViewManager {

    /**
     * Tag passed to every Logger call in this class.
     */
    public static final String TAG = "MDC_REACT_ROOT_VIEW_MANAGER";

    /**
     * Invoked once the requested module is in front: either at once when it is already the active
     * view of its container, or on the handler after the view has been attached and resumed.
     */
    public interface ShowCallback {
        void onShow();
    }

    /**
     * Result of initModuleIfNeeded: INITIALIZED after a new view was built and cached,
     * ALREADY_INITIALIZED when the cached view was kept as is, and ERROR when the bundle was not
     * found or creation threw.
     */
    public enum InitModuleState {
        INITIALIZED,
        ALREADY_INITIALIZED,
        ERROR
    }

    // Activity instances
    private final FrmMdcApp mFrmMdcApp;

    // Layout containers
    private final ViewGroup mVGSideContainer;
    /**
     * The main container is also what getContainer returns for a null or unmatched container
     * value.
     */
    private final ViewGroup mVGMainContainer;
    private final ViewGroup mVGBottomContainer;

    // Views by module name and active view by container
    private final HashMap<String, MdcReactRootView> mHmModuleNameReactRootViewExt;
    /**
     * Active view per container, written only by showModule (cleared by clear).
     * getCurrentModuleName and the main-only forwarders read it, so a view that is cached but was
     * never shown gets none of those calls.
     */
    private final HashMap<MdcReactRootView.Container, MdcReactRootView> mHmContainerMdcReactRootView;

    // Show delays
    private final static int SHOW_MODULE_WITHOUT_PARAMS_DELAY_MILLIS = 75;
    /**
     * showModule picks one of these: 300 ms when the module is not yet in mShowedModuleList,
     * otherwise 75 ms without params and 150 ms with non-empty params.
     */
    private final static int SHOW_MODULE_WITH_PARAMS_DELAY_MILLIS = 150;

    private final static int SHOW_MODULE_FIRST_TIME_DELAY_MILLIS = 300;
    /**
     * Module names appended each time a show completes on the handler. Only membership is ever
     * read: it decides the first-show delay and answers isModuleInShowedList.
     */
    private final ArrayList<String> mShowedModuleList;

    /**
     * The {@code MdcReactRootViewManager} class used to control all operations on
     * {@link MdcReactRootView} used in application views.
     * @param frmMdcApp
     * @param vgContainerSide
     * @param vgContainerBottom
     * @param vgContainerMain
     */
    public MdcReactRootViewManager(FrmMdcApp frmMdcApp, ViewGroup vgContainerSide, ViewGroup vgContainerBottom, ViewGroup vgContainerMain) {
        // Stores the containers as given and starts with empty caches, so no view exists until
        // initModuleIfNeeded has run for a module.
        mVGSideContainer = vgContainerSide;
        mVGBottomContainer = vgContainerBottom;
        mVGMainContainer = vgContainerMain;
        mFrmMdcApp = frmMdcApp;
        mHmModuleNameReactRootViewExt = new HashMap<>();
        mHmContainerMdcReactRootView = new HashMap<>();
        mShowedModuleList = new ArrayList<>();
    }

    /**
     * Clean all cached references, destroy {@link MdcReactRootView} instances e remove them from views
     * to prevent leaks and errors.
     */
    public void clear() {
        // Each container is emptied in its own try, so a failure in one does not stop the others
        // or the destruction of the instances below.
        try { mVGSideContainer.removeAllViews();   } catch (Exception ignored){}
        try { mVGBottomContainer.removeAllViews(); } catch (Exception ignored){}
        try { mVGMainContainer.removeAllViews();   } catch (Exception ignored){}

        // For every cached view that has a manager, the host is paused first, the view is hidden,
        // then the manager is destroyed. Errors per view are swallowed, so one failing view does
        // not leave the rest alive.
        for (MdcReactRootView mdcReactRootView : mHmModuleNameReactRootViewExt.values()) {
            if (mdcReactRootView != null) {
                try {
                    if (mdcReactRootView.getReactInstanceManager() != null) {
                        mdcReactRootView.getReactInstanceManager().onHostPause(mFrmMdcApp);
                        mdcReactRootView.setVisibility(View.GONE);
                        mdcReactRootView.getReactInstanceManager().destroy();
                    }
                } catch(Exception ignored){}
            }
        }

        // After this, showModule returns false for every module, and the next show of any module
        // counts as a first show (300 ms) until it is initialized again.
        mHmModuleNameReactRootViewExt.clear();
        mHmContainerMdcReactRootView.clear();
        mShowedModuleList.clear();
    }

    /**
     * Call {@link ReactInstanceManager#onHostResume(Activity, DefaultHardwareBackBtnHandler)} on all
     * cached {@link MdcReactRootView} instances.
     */
    public void onResume() {
        // The activity is passed both as the host and as the default hardware back button handler.
        for (MdcReactRootView mdcReactRootView : mHmModuleNameReactRootViewExt.values()) {
            if (mdcReactRootView != null) {
                try {
                    if (mdcReactRootView.getReactInstanceManager() != null) {
                        mdcReactRootView.getReactInstanceManager().onHostResume(mFrmMdcApp, mFrmMdcApp);
                        Logger.d(TAG, "onResume() - {}", mdcReactRootView);
                    }
                } catch(Exception ignored){}
            }
        }
    }

    /**
     * Call {@link ReactInstanceManager#onHostPause(Activity)} on all
     * cached {@link MdcReactRootView} instances.
     */
    public void onPause() {
        // Pauses every cached manager, not just the active ones, so views hidden in the cache are
        // paused too.
        for (MdcReactRootView mdcReactRootView : mHmModuleNameReactRootViewExt.values()) {
            if (mdcReactRootView != null) {
                try {
                    if (mdcReactRootView.getReactInstanceManager() != null) {
                        mdcReactRootView.getReactInstanceManager().onHostPause(mFrmMdcApp);
                        Logger.d(TAG, "onPause() - {}", mdcReactRootView);
                    }
                } catch(Exception ignored){}
            }
        }
    }


    /**
     * Call {@link ReactInstanceManager#onHostDestroy(Activity)} on all
     * cached {@link MdcReactRootView} instances.
     */
    public void onDestroy() {
        // Unlike clear, this keeps the cache and the containers intact. Each view has its host
        // destroyed and its React application unmounted, and each view is guarded separately.
        for (MdcReactRootView mdcReactRootView : mHmModuleNameReactRootViewExt.values()) {
            try {
                if (mdcReactRootView != null){
                    if (mdcReactRootView.getReactInstanceManager() != null){
                        mdcReactRootView.getReactInstanceManager().onHostDestroy(mFrmMdcApp);
                    }
                    mdcReactRootView.unmountReactApplication();
                }
                Logger.d(TAG, "onDestroy() - {}", mdcReactRootView);
            }catch (Exception ignored){}
        }
    }

    /**
     * Call {@link ReactInstanceManager#onNewIntent(Intent)} on main {@link MdcReactRootView}.
     */
    public boolean onNewIntent(Intent intent) {
        // Only the active MAIN view receives the intent. The result is true only when that view
        // exists and has a manager, so the caller can tell whether the intent was forwarded.
        MdcReactRootView mdcReactRootView = mHmContainerMdcReactRootView.get(MdcReactRootView.Container.MAIN);
        if (mdcReactRootView != null) {
            if (mdcReactRootView.getReactInstanceManager() != null){
                mdcReactRootView.getReactInstanceManager().onNewIntent(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Call {@link ReactInstanceManager#onActivityResult(Activity, int, int, Intent)} on main {@link MdcReactRootView}.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded only to the active MAIN view; results meant for side or bottom views are not
        // delivered.
        MdcReactRootView mdcReactRootView = mHmContainerMdcReactRootView.get(MdcReactRootView.Container.MAIN);
        if (mdcReactRootView != null) {
            if (mdcReactRootView.getReactInstanceManager() != null) {
                mdcReactRootView.getReactInstanceManager().onActivityResult(mFrmMdcApp, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Call {@link ReactInstanceManager#onWindowFocusChange(boolean)} on main {@link MdcReactRootView}.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        // Both the view and its manager must be present; otherwise the focus change is dropped
        // silently.
        MdcReactRootView mdcReactRootView = mHmContainerMdcReactRootView.get(MdcReactRootView.Container.MAIN);
        if (mdcReactRootView != null && mdcReactRootView.getReactInstanceManager() != null){
            mdcReactRootView.getReactInstanceManager().onWindowFocusChange(hasFocus);
        }
    }

    /**
     * Set the height of every visible, started {@link MdcReactRootView} to the height
     * of its container to update the correct layout.
     */
    public void onLayoutChanged() {

        // Only views that are visible, initialized and started are resized, each to the current
        // height of the container it belongs to. Views hidden in the cache keep their old height
        // until they are shown again.
        for (MdcReactRootView reactRootView : mHmModuleNameReactRootViewExt.values()){
            if (reactRootView != null &&
                reactRootView.getContainer() != null &&
                reactRootView.isInitialized() &&
                reactRootView.isAppStarted() &&
                reactRootView.getVisibility() == View.VISIBLE) {

                ViewGroup container = getContainer(reactRootView.getContainer());
                // showModule attaches views with LinearLayout.LayoutParams, which this cast relies
                // on.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) reactRootView.getLayoutParams();

                if (lp != null){
                    // Needed because showModule attaches views with a fixed pixel height rather
                    // than MATCH_PARENT, so a view does not follow its container's resizing by
                    // itself.
                    lp.height = container.getHeight();
                    reactRootView.setLayoutParams(lp);
                }
            }
        }
    }

    /**
     * Call {@link BundleModuleMdcReact#sendEventDidShow(String)} on main {@link MdcReactRootView}
     * with an empty {@code jsonParams} string.
     *
     * @see #sendBundleEventDidShow(String)
     */
    public void sendBundleEventDidShow() {
        // The empty string is turned into "{}" by the overload.
        sendBundleEventDidShow("");
    }

    /**
     * Call {@link BundleModuleMdcReact#sendEventDidShow(String)} on main {@link MdcReactRootView}.
     *
     * @param jsonParams Parameters string in json format
     */
    public void sendBundleEventDidShow(String jsonParams) {

        // Blank params are normalized so that JS always receives a JSON object: "   " trims to ""
        // and becomes "{}", while "{\"id\":3}" passes through unchanged.
        jsonParams = StringUtils.trim(jsonParams);
        if(jsonParams.isEmpty()) {
            jsonParams = "{}";
        }

        MdcReactRootView mainMdcReactRootView = mHmContainerMdcReactRootView.get(MdcReactRootView.Container.MAIN);
        Logger.d(TAG, "sendBundleEventDidShow({},{})", mainMdcReactRootView != null ? mainMdcReactRootView.getModuleName() : "null", jsonParams);
        Logger.d(TAG, "sendBundleEventDidShow.mdcReactRootView({})", mainMdcReactRootView);

        if(mainMdcReactRootView != null) {
            try {
                // BundleModuleMdcReact
                BundleModuleMdcReact bundleModuleMdcReact = (BundleModuleMdcReact) mainMdcReactRootView.getMdcPackage().getMdcNativeModule("BundleModule");
                bundleModuleMdcReact.sendEventDidShow(jsonParams);
                Logger.d(TAG, "don sendBundleEventDidShow({})", jsonParams);
            }catch (Exception e) {
                Logger.e(TAG, e, "sendBundleEventDidShow()");
            }
        }
    }

    /**
     * Call {@link GuiSidebarModuleMdcReact#sendEventDidShow()} on sidebar {@link MdcReactRootView}.
     */
    public void sendSidebarBundleEventDidShow() {
        // The sidebar is found by its cached module name "sidebar", not by container, so it gets
        // the event even when it is not the active view of any container.
        MdcReactRootView sidebarMdcReactRootView = mHmModuleNameReactRootViewExt.get("sidebar");
        if(sidebarMdcReactRootView != null) {
            try {
                GuiSidebarModuleMdcReact guiSidebarModuleMdcReact =  (GuiSidebarModuleMdcReact) sidebarMdcReactRootView.getMdcPackage().getMdcNativeModule("GuiSidebarModule");
                guiSidebarModuleMdcReact.sendEventDidShow();
                Logger.d(TAG, "sidebarSendEventSyncEnd({})");
            }catch (Exception e) {
                Logger.e(TAG, e, "sidebarSendEventSyncEnd()");
            }
        }
    }

    /**
     * Call {@code BundleModuleMdcReact#sendEventShouldHide} on main {@link MdcReactRootView}
     * when bundle should hide, passing the module name of the main view.
     */
    public void sendBundleEventShouldHide(String mdcAnimation, String jsonParams) {

        // Same normalization as sendBundleEventDidShow: blank params become "{}".
        jsonParams = StringUtils.trim(jsonParams);
        if(jsonParams.isEmpty()) jsonParams = "{}";

        MdcReactRootView mainMdcReactRootView = mHmContainerMdcReactRootView.get(MdcReactRootView.Container.MAIN);
        Logger.d(TAG, "sendBundleEventShouldHide({},{})", mainMdcReactRootView != null ? mainMdcReactRootView.getModuleName() : "null", jsonParams);
        Logger.d(TAG, "sendBundleEventShouldHide.mdcReactRootView({})", mainMdcReactRootView);

        if(mainMdcReactRootView != null) {
            try {
                BundleModuleMdcReact bundleModuleMdcReact = (BundleModuleMdcReact) mainMdcReactRootView.getMdcPackage().getMdcNativeModule("BundleModule");
                // The main view's own module name is sent along with the animation and params, so
                // the JS side knows which module is asked to hide.
                bundleModuleMdcReact.sendEventShouldHide(mainMdcReactRootView.getModuleName(), mdcAnimation, jsonParams);
                Logger.d(TAG, "sendEventShouldHide({}, {}, {})",
                        mainMdcReactRootView.getModuleName(), mdcAnimation, jsonParams);

            }catch (Exception e) {
                Logger.e(TAG, e, "sendEventShouldHide()");
            }
        }
    }

    /**
     * Call {@link GuiSidebarModuleMdcReact#sendEventShouldHide()} on sidebar {@link MdcReactRootView}.
     */
    public void sendSidebarBundleEventShouldHide() {

        MdcReactRootView sidebarMdcReactRootView = mHmModuleNameReactRootViewExt.get("sidebar");
        if (sidebarMdcReactRootView != null) {
            try {
                GuiSidebarModuleMdcReact guiSidebarModuleMdcReact =  (GuiSidebarModuleMdcReact) sidebarMdcReactRootView.getMdcPackage().getMdcNativeModule("GuiSidebarModule");
                guiSidebarModuleMdcReact.sendEventShouldHide();
                Logger.d(TAG, "sendSidebarBundleEventShouldHide({})");
            }catch (Exception e) {
                Logger.e(TAG, e, "sendSidebarBundleEventShouldHide()");
            }
        }
    }


    /**
     * See {@link BundleModuleMdcReact#sendEventNewParams(String)}
     */
    public void sendBundleEventNewParams(String jsonParams){

        // Blank params become "{}" before being sent to the active main view.
        jsonParams = StringUtils.trim(jsonParams);
        if(jsonParams.isEmpty()) {
            jsonParams = "{}";
        }

        MdcReactRootView mdcReactRootView = mHmContainerMdcReactRootView.get(MdcReactRootView.Container.MAIN);
        Logger.d(TAG, "sendBundleEventNewParams({},{})", mdcReactRootView != null ? mdcReactRootView.getModuleName() : "null", jsonParams);
        Logger.d(TAG, "sendBundleEventNewParams.mdcReactRootView({})", mdcReactRootView);

        if(mdcReactRootView != null){
            try {
                BundleModuleMdcReact bundleModuleMdcReact = (BundleModuleMdcReact) mdcReactRootView.getMdcPackage().getMdcNativeModule("BundleModule");
                bundleModuleMdcReact.sendEventNewParams(jsonParams);
                Logger.d(TAG, "done sendEventNewParams({})", jsonParams);
            }catch(Exception e){
                Logger.e(TAG, e, "sendBundleEventNewParams()");
            }
        }
    }

    /**
     * Call {@link SyncModuleMdcReact#sendEventSyncEnd(boolean, boolean, String, boolean)} with specified parameters
     * on main {@link MdcReactRootView} if the sync operation is finished.
     */
    public void sendBundleEventEndSync(boolean hasUpdate, boolean hasError, String message, boolean isTemporarySync){

        // The message is passed as given without normalization, and only the active main view
        // receives the sync result.
        MdcReactRootView mdcReactRootView = mHmContainerMdcReactRootView.get(MdcReactRootView.Container.MAIN);
        Logger.d(TAG, "sendBundleEventEndSync({},{},{},{},{})",
                mdcReactRootView != null ? mdcReactRootView.getModuleName() : "null",
                hasUpdate,
                hasError,
                message,
                isTemporarySync);

        if(mdcReactRootView != null){
            try {
                SyncModuleMdcReact syncModuleMdcReact = (SyncModuleMdcReact) mdcReactRootView.getMdcPackage().getMdcNativeModule("SyncModule");
                syncModuleMdcReact.sendEventSyncEnd(hasUpdate, hasError, message, isTemporarySync);
                Logger.d(TAG, "done sendBundleEventEndSync({},{},{},{})", hasUpdate, hasError, message, isTemporarySync);
            }catch(Exception e){
                Logger.e(TAG, e, "sendBundleEventEndSync()");
            }
        }
    }

    /**
     * Call {@link GuiSidebarModuleMdcReact#sendEventSyncEnd()} on sidebar and
     * bottombar {@link MdcReactRootView}s
     */
    public void sendSidebarAndBottombarSyncEnd() {

        // Both views are looked up by module name; each send has its own try, so a failure in the
        // sidebar does not skip the bottombar.
        MdcReactRootView sidebarMdcReactRootView = mHmModuleNameReactRootViewExt.get("sidebar");
        MdcReactRootView bottombarMdcReactRootView = mHmModuleNameReactRootViewExt.get("bottombar");

        if (sidebarMdcReactRootView != null) {
            try {
                GuiSidebarModuleMdcReact guiSidebarModuleMdcReact =  (GuiSidebarModuleMdcReact) sidebarMdcReactRootView.getMdcPackage().getMdcNativeModule("GuiSidebarModule");
                guiSidebarModuleMdcReact.sendEventSyncEnd();
                Logger.d(TAG, "sidebarSendEventSyncEnd({})");
            }catch (Exception e) {
                Logger.e(TAG, e, "sidebarSendEventSyncEnd()");
            }
        }

        if (bottombarMdcReactRootView != null) {
            try {
                GuiBottombarModuleMdcReact guiBottombarModuleMdcReact =  (GuiBottombarModuleMdcReact) bottombarMdcReactRootView.getMdcPackage().getMdcNativeModule("GuiBottombarModule");
                guiBottombarModuleMdcReact.sendEventSyncEnd();
                Logger.d(TAG, "bottombarSendEventSyncEnd({})");
            }catch (Exception e) {
                Logger.e(TAG, e, "bottombarSendEventSyncEnd()");
            }
        }
    }

    /**
     * See {@link GuiSidebarModuleMdcReact#sendEventButtonIdSelect(String)}
     * @param btnId
     */
    public void sendSidebarEventButtonIdSelect(String btnId) {
        // Sent only if a view was cached under "sidebar"; otherwise the selection is dropped.
        MdcReactRootView sidebarMdcReactRootView = mHmModuleNameReactRootViewExt.get("sidebar");
        if(sidebarMdcReactRootView != null) {
            try {
                GuiSidebarModuleMdcReact guiSidebarModuleMdcReact =  (GuiSidebarModuleMdcReact) sidebarMdcReactRootView.getMdcPackage().getMdcNativeModule("GuiSidebarModule");
                guiSidebarModuleMdcReact.sendEventButtonIdSelect(btnId);
                Logger.d(TAG, "sendSidebarEventButtonIdSelect({})", btnId);
            }catch(Exception e){
                Logger.e(TAG, e, "sendSidebarEventButtonIdSelect()");
            }
        }
    }

    /**
     * See {@link GuiBottombarModuleMdcReact#sendEventButtonIdSelect(String)}
     * @param btnId
     */
    public void sendBottombarEventButtonIdSelect(String btnId) {
        // Counterpart of the sidebar method for the view cached under "bottombar".
        MdcReactRootView bottombarMdcReactRootView = mHmModuleNameReactRootViewExt.get("bottombar");
        if(bottombarMdcReactRootView != null) {
            try {
                GuiBottombarModuleMdcReact guiBottombarModuleMdcReact =  (GuiBottombarModuleMdcReact) bottombarMdcReactRootView.getMdcPackage().getMdcNativeModule("GuiBottombarModule");
                guiBottombarModuleMdcReact.sendEventButtonIdSelect(btnId);
                Logger.d(TAG, "sendBottombarEventButtonIdSelect({})", btnId);
            }catch (Exception e){
                Logger.e(TAG, e, "sendBottombarEventButtonIdSelect()");
            }
        }
    }

    public void sendTopbarEventRightButtonClickToActiveReactView(int menuId) {

        // The event goes to whichever module is currently active in MAIN, through that module's
        // "GuiTopbarModule"; the menu id is passed unchanged.
        MdcReactRootView activeMdcReactRootView = mHmContainerMdcReactRootView.get(MdcReactRootView.Container.MAIN);
        if (activeMdcReactRootView != null) {
            try {
                GuiTopbarModuleMdcReact guiTopbarModuleMdcReact =  (GuiTopbarModuleMdcReact) activeMdcReactRootView.getMdcPackage().getMdcNativeModule("GuiTopbarModule");
                guiTopbarModuleMdcReact.sendEventRightButtonClick(menuId);
                Logger.d(TAG, "sendTopbarEventRightButtonClcik({})", menuId);
            }catch (Exception e){
                Logger.e(TAG, e, "sendTopbarEventRightButtonClcik()");
            }
        }
    }

    public void sendTopbarEventLeftButtonClickToActiveReactView(int menuIndex) {

        // Same routing as the right-button event, but carries a menu index instead of an id.
        MdcReactRootView activeMdcReactRootView = mHmContainerMdcReactRootView.get(MdcReactRootView.Container.MAIN);
        if (activeMdcReactRootView != null) {
            try {
                GuiTopbarModuleMdcReact guiTopbarModuleMdcReact =  (GuiTopbarModuleMdcReact) activeMdcReactRootView.getMdcPackage().getMdcNativeModule("GuiTopbarModule");
                guiTopbarModuleMdcReact.sendEventLeftButtonClick(menuIndex);
                Logger.d(TAG, "sendTopbarEventLeftButtonClick({})", menuIndex);
            }catch (Exception e){
                Logger.e(TAG, e, "sendTopbarEventLeftButtonClick()");
            }
        }
    }

    public void sendOnBackPressedToActiveReactView(MdcReactRootView.Container container){

        try{
            // The back press goes to the active view of the given container only; with no active
            // view or no manager nothing happens, and errors are logged.
            MdcReactRootView activeMdcReactRootView = mHmContainerMdcReactRootView.get(container);
            if (activeMdcReactRootView != null){
                if (activeMdcReactRootView.getReactInstanceManager() != null){
                    activeMdcReactRootView.getReactInstanceManager().onBackPressed();
                }
            }
        }catch(Exception e){
            Logger.e(TAG, e, "sendOnBackPressed()");
        }
    }

    public String getCurrentModuleName(MdcReactRootView.Container container) {

        try {
            MdcReactRootView currentReactRootView = mHmContainerMdcReactRootView.get(container);
            // Returns the JS module name of the active view, or "" when the container has none or
            // the lookup throws. showModule compares this with the requested name to detect a
            // module that is already in front.
            return currentReactRootView != null ? currentReactRootView.getJSModuleName() : "";
        } catch (Throwable e) {
            Logger.e(TAG, e,"getCurrentModuleName()");
        }
        return "";
    }

    /**
     * Return cached bundle root path
     */
    public String getBundleRootPath(String moduleName) {

        String bundleRootPath = "";
        // An empty string means that the module was never initialized or was dropped by clear.
        MdcReactRootView reactRootView = mHmModuleNameReactRootViewExt.get(moduleName);
        if (reactRootView != null){
            bundleRootPath = reactRootView.getBundleRootPath();
        }
        return bundleRootPath;
    }

    public boolean isModuleInShowedList(String moduleName) {
        // Reflects only shows completed since the last clear, not scheduled or pending ones.
        return mShowedModuleList.contains(moduleName);
    }

    /**
     * See {@link MdcReactRootViewManager#showModule(String, String, String, boolean, ShowCallback)}
     */
    public void showModule(String moduleName, ShowCallback showCallback) {
        // No params and no animation, and the view is not rebuilt; this gives the 75 ms delay once
        // the module has been shown before.
        showModule(moduleName, null, null, false, showCallback);
    }

    public void showModule(String moduleName, boolean force, ShowCallback showCallback) {
        showModule(moduleName, null, null, force, showCallback);
    }

    /**
     * Show the cached view of the module if it has been initialized. Return {@code false}
     * if the module is not initialized.
     */
    public boolean showModule(String moduleName,
                              String moduleParams,
                              String mdcAnimation,
                              boolean force,
                              final ShowCallback showCallback) {

        Logger.d(TAG, "showModule(moduleName: {}, moduleParams: {}, animation: {}, force: {})",
                moduleName, moduleParams, mdcAnimation, force);

        // If is forced to reload rebuild meReactRootView inside cache using previous values of bundleRootPath and container
        if (force) {
            // A forced show destroys the old manager and rebuilds the view through
            // initModuleIfNeeded with the old bundle root and container, so the cache entry is
            // replaced before it is read below. Without a usable old view the entry is removed,
            // and the method then returns false.
            MdcReactRootView oldReactRootView = mHmModuleNameReactRootViewExt.get(moduleName);
            if (oldReactRootView != null && oldReactRootView.getReactInstanceManager() != null) {
                oldReactRootView.getReactInstanceManager().destroy();
                initModuleIfNeeded(
                        moduleName,
                        oldReactRootView.getBundleRootPath(),
                        moduleParams,
                        true,
                        oldReactRootView.getContainer());
            }else {
                // If is to null remove that from hashmap to insert a good new reference
                mHmModuleNameReactRootViewExt.remove(moduleName);
            }
        }

        // Do nothing if module is not initialized
        MdcReactRootView mdcReactRootView = mHmModuleNameReactRootViewExt.get(moduleName);
        // Only cached modules can be shown; for any other module the result is false and the
        // callback is never called.
        if (mdcReactRootView != null) {
            MdcReactRootView.Container container = mdcReactRootView.getContainer();

            // When the module is already active in its container, the callback runs synchronously
            // on the calling thread and nothing is paused, detached or re-attached.
            if (moduleName.equals(getCurrentModuleName(container))){
                Logger.d(TAG, "showModule((moduleName: {}) skip because module is already in foreground", moduleName);
                if (showCallback != null){
                    showCallback.onShow();
                }
                return true;
            }

            // The view is made active before it is attached, so events routed to the active view
            // during the delay already reach the new module.
            mHmContainerMdcReactRootView.put(container, mdcReactRootView);

            // Pause all other visible views of specified container and remove them from parent views
            for (String currentModuleName : mHmModuleNameReactRootViewExt.keySet()) {
                // Other visible views of the same container are paused and detached but stay
                // cached, so they can be shown again later without being rebuilt.
                MdcReactRootView currentMdcReactRootView = mHmModuleNameReactRootViewExt.get(currentModuleName);
                if (currentMdcReactRootView != null
                        && currentMdcReactRootView.getContainer() == container
                        && !currentModuleName.equals(moduleName)
                        && currentMdcReactRootView.getVisibility() == View.VISIBLE) {

                    if (currentMdcReactRootView.getReactInstanceManager() != null){
                        currentMdcReactRootView.getReactInstanceManager().onHostPause(mFrmMdcApp);
                    }
                    getContainer(container).removeView(currentMdcReactRootView);
                }
            }

            // Example: a first show waits 300 ms whatever the params; a later show with
            // "{\"a\":1}" waits 150 ms; a later show with null or "" waits 75 ms.
            final int visibleDelay = !mShowedModuleList.contains(moduleName) ?
                    SHOW_MODULE_FIRST_TIME_DELAY_MILLIS :                           // Delay 300 milliseconds on first show
                    moduleParams == null || moduleParams.isEmpty() ?
                            SHOW_MODULE_WITHOUT_PARAMS_DELAY_MILLIS :               // Delay 75 milliseconds if no parameters passed
                            SHOW_MODULE_WITH_PARAMS_DELAY_MILLIS;                   // Delay 150 milliseconds if parameters passed

            // Add to parent view and show
            final OSHandler startAppHandler = new OSHandler(() -> {
                // Runs on the handler after the delay. The height is fixed to the container's
                // current height, and onLayoutChanged adjusts it later.
                ViewGroup parentView = getContainer(container);
                parentView.addView(mdcReactRootView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parentView.getHeight()));
                mdcReactRootView.setVisibility(View.VISIBLE);

                if (mdcReactRootView.getReactInstanceManager() != null){
                    // Resumes the host for this view only; views paused above stay paused.
                    mdcReactRootView.getReactInstanceManager().onHostResume(mFrmMdcApp);
                }

                // Recorded only after the view is actually attached, so repeated requests before
                // then still get the first-show delay.
                mShowedModuleList.add(moduleName);

                if (showCallback != null){
                    showCallback.onShow();
                }
            });

            // The caller does not block: this thread polls every 100 ms until the listener set in
            // createRootView marks the view initialized. The polling has no time limit, and only
            // then is the delayed attach posted.
            new Thread() {
                @Override
                public void run() {
                    // Wait for the reactRootView to be initialized.
                    while (!mdcReactRootView.isInitialized()) {
                        ThreadUtil.sleep(100);
                    }
                    // Then show the view after the delay
                    startAppHandler.postDelayed(visibleDelay);
                }
            }.start();
            // True means a show was scheduled, not that the view is already visible.
            return true;
        }
        return false;
    }

    public InitModuleState initModuleIfNeeded(String moduleName,
                                              String bundleRootPath,
                                              boolean force,
                                              MdcReactRootView.Container container) {

        // Uses "" as the module params.
        return initModuleIfNeeded(moduleName, bundleRootPath, "", force, container);
    }

    /**
     * Initialize the JSModule rebuilding the {@link com.facebook.react.ReactInstanceManager}. Return
     * {@link InitModuleState#ALREADY_INITIALIZED} if the module was already initialized and needs no reload.
     */
    public InitModuleState initModuleIfNeeded(String moduleName,
                                              String bundleRootPath,
                                              String moduleParams,
                                              boolean force,
                                              final MdcReactRootView.Container container) {

        Logger.d(TAG, "initModule({})", moduleName);
        // Stays ERROR unless one of the branches below reaches ALREADY_INITIALIZED or INITIALIZED.
        InitModuleState initState = InitModuleState.ERROR;

        // Dev mode is enabled only for debug users with an enabled dev setting for the module
        boolean devMode = false;
        // Dev mode needs both a debug-enabled user and an enabled dev setting for this exact
        // module name. The dev prefs are applied before any view is built.
        if (AppLogin.getInstance().getUserParams().isDebugEnabled()) {

            final AppDevSettings devSettings = AppDevSettings.getInstance();
            final AppDevSettings.DevSetting devSetting = devSettings.get(moduleName);

            if (devSetting != null && devSetting.isEnabled()) {
                devMode = true;
                devSettings.initDevPrefs(mFrmMdcApp, devSetting);
            }
        }

        // Bundle file => bundleRootPath/moduleName/index.android.jsbundle
        String bundleFileName = (bundleRootPath.endsWith("/") ? bundleRootPath.substring(0, bundleRootPath.length() - 1) : bundleRootPath)
                + "/" + moduleName + "/index.android.jsbundle";

        Logger.d(TAG, "initModule({}) devMode enabled: {}", new Object[]{moduleName, devMode});
        Logger.d(TAG, "initModule({}) bundleFileName: {}", new Object[]{moduleName, bundleFileName});

        // If assets file exist or if live reload
        if (bundleFileExists(bundleFileName) || devMode) {

            // A rebuild happens when it is forced, or when the cached view's dev mode differs from
            // the one just computed. For example, a view built from the bundle file is rebuilt
            // once the module's dev setting is enabled.
            MdcReactRootView mdcReactRootView = mHmModuleNameReactRootViewExt.get(moduleName);
            boolean needReload = force;

            // Reload also if devMode changed
            if (mdcReactRootView != null){
                needReload = needReload || mdcReactRootView.isDevMode() != devMode;
            }

            Logger.d(TAG, "initModule({}) needReload: {}", moduleName, needReload);

            // Init ReactRootView only if is not init or needReload
            if (mdcReactRootView != null && !needReload) {

                // The cached view and its running React app are kept untouched, and moduleParams
                // are not applied.
                initState = InitModuleState.ALREADY_INITIALIZED;
                Logger.d(TAG, "initModule({}), skip because module already init", moduleName);

            } else {

                // The old view is detached from its container, unmounted and its manager
                // destroyed. Each step is guarded on its own so that the rebuild below still runs
                // if one of them fails.
                if (mdcReactRootView != null) {
                    Logger.d(TAG, "initModule({}) remove and destroy previous same reactRootView", moduleName);
                    try {
                        getContainer(mdcReactRootView.getContainer()).removeView(mdcReactRootView);
                    } catch (Exception ignored) {}

                    try {
                        mdcReactRootView.unmountReactApplication();
                    }catch(Exception ignored){}

                    try {
                        if (mdcReactRootView.getReactInstanceManager() != null) {
                            mdcReactRootView.getReactInstanceManager().destroy();
                        }
                    }catch(Exception ignored){}
                }

                try {
                    long startInitTimeInMillis = System.currentTimeMillis();

                    // Always true on this path; it is handed to the view with the native params.
                    boolean firstShow = true;
                    Logger.d(TAG, "initModule({}) creating reactRootView, firstShow: {}", moduleName, firstShow);
                    // createRootView overwrites the cache entry for the module name. If it throws,
                    // the state stays ERROR and the old view, already torn down above, is still in
                    // the cache.
                    createRootView(moduleName, bundleFileName, bundleRootPath, moduleParams, firstShow, container, devMode);

                    Logger.d(TAG, "initModule({}) created reactRootView in {} millis", moduleName, (System.currentTimeMillis() - startInitTimeInMillis));
                    initState = InitModuleState.INITIALIZED;

                } catch (Exception e) {
                    Logger.e(TAG, e, "initModule({})", moduleName);
                }
            }
        } else {
            Logger.e(TAG, "initModule({}), bundle file not found {}", moduleName, bundleFileName);
        }
        return initState;
    }

    /**
     * Create {@link ReactInstanceManager} and a new instance of {@link MdcReactRootView},
     * then cache it by module name.
     */
    private void createRootView(final String moduleName,
                                String bundleFileName,
                                String bundleRootPath,
                                String moduleParams,
                                boolean firstShow,
                                MdcReactRootView.Container container,
                                boolean devMode) {

        // Start time for the total creation time logged at the end.
        final long startTimeInMillis = System.currentTimeMillis();
        Logger.d(TAG, "createRootView(\nmoduleName: {},\nbundleFileName :{},\nbundleRootPath: {},\nisDevMode: {})",
                moduleName, bundleFileName, bundleRootPath, devMode);

        // Instantiate initial package list component and passing FrmMdcApp to Moduled packages
        final MdcPackageList mdcPackageList = new MdcPackageList(mFrmMdcApp, moduleName);
        // Runtime packages are copied into a new list before the built-in package is appended, so
        // the list returned by MdcPackageList is not modified.
        List<ReactPackage> packageList = mdcPackageList.getRuntimePackages();

        // Copy the runtime package list before adding the built-in package
        List<ReactPackage> copyPackageList = new ArrayList<>(packageList);
        // The same built-in package object is also given to the view as its MdcPackage, which is
        // where the event senders look up native modules such as "BundleModule".
        copyPackageList.add(mdcPackageList.getMdcxBuiltInPackage());

        // Add native modules properties to use on react
        Bundle nativeParams = new Bundle();
        // The params and the first-show flag travel to the view through this Bundle, passed to its
        // constructor as nativeParams.
        nativeParams.putString("params", moduleParams);
        nativeParams.putBoolean("firstShow", firstShow);

        // Used to specify more needed properties to react ReactInstanceManager
        final ReactInstanceManagerBuilder builder = ReactInstanceManager.builder();
        builder.setApplication(App.getInstance());
        builder.setCurrentActivity(mFrmMdcApp);
        builder.setUseDeveloperSupport(devMode);
        // In dev mode developer support is on and the local bundle file is not used; otherwise the
        // manager loads the bundle found by bundleFileExists.
        builder.setJSBundleFile(devMode ? "" : bundleFileName);
        builder.setJSMainModulePath("index"); // Main js filename default 'index'
        builder.addPackages(copyPackageList);
        // The manager starts in the RESUMED state, and back presses fall back to the activity as
        // the default handler.
        builder.setInitialLifecycleState(LifecycleState.RESUMED);
        builder.setDefaultHardwareBackBtnHandler(mFrmMdcApp);
        // JavaScript runs on the Hermes engine.
        builder.setJavaScriptExecutorFactory(new HermesExecutorFactory());

        // JS exceptions are only logged and are not rethrown.
        builder.setJSExceptionHandler(jsException -> {
            Logger.e(TAG, "JSException: {}", jsException);
        });

        // Start time for the log of how long the React context takes to initialize.
        final ReactInstanceManager reactInstanceManager = builder.build();
        final long instantiateTimeInMillis = System.currentTimeMillis();

        //rebuild meReactRootView
        final MdcReactRootView mdcReactRootView = new MdcReactRootView(
                mFrmMdcApp,
                container,
                (MdcPackage) mdcPackageList.getMdcxBuiltInPackage(),
                bundleRootPath,
                moduleName,
                reactInstanceManager,
                nativeParams,
                devMode);

        // Set hidden by default
        mdcReactRootView.setVisibility(View.GONE);

        // The view starts hidden and stays GONE until showModule makes it VISIBLE. The listener
        // added next sets its initialized flag once the React context is ready, which is the flag
        // that showModule's wait thread polls.
        Logger.d(TAG, "createRootView -  mdcReactRootView.isInitialized(): {}", mdcReactRootView.isInitialized());

        // Set event to known when react is initialized.
        reactInstanceManager.addReactInstanceEventListener(context -> {

            // NOTE - this operations are helpful to know when UI is completed loaded
            // and ready, by this information you can hide a progress bar or something other
            // operation to have correct user experience iin your UI.
            mdcReactRootView.setInitialized(true);

            // Log time spent
            Logger.d(TAG, "createRootView - onReactContextInitialized moduleName: {}, timespent: {}",
                    moduleName, (System.currentTimeMillis() - instantiateTimeInMillis));
        });

        // Start the React application
        mdcReactRootView.startApplication();

        // Cache the view by module name
        mHmModuleNameReactRootViewExt.put(moduleName, mdcReactRootView);

        // By now the new view has replaced any earlier cache entry for this module name. The value
        // logged as "initialized" is the manager's lifecycle state, not the view's initialized
        // flag.
        Logger.d(TAG, "createRootView moduleName: {}, initialized: {}, timeSpent: {} millis",
                moduleName, reactInstanceManager.getLifecycleState(), (System.currentTimeMillis() - startTimeInMillis));
    }

    private boolean bundleFileExists(String bundleFileName){

        boolean bundleFileExists = false;
        if (bundleFileName.startsWith("assets://")){

            // Map the assets:// scheme to a path inside the assets
            bundleFileName = StringUtils.replace(bundleFileName, "assets://", "/");

            try{
                String fileName = FileNameUtils.getName(bundleFileName);
                String[] assets = mFrmMdcApp.getAssets().list(FileNameUtils.getPath(bundleFileName));

                // True only if some entry matches exactly; an error while listing gives false.
                for (String assetFileName : assets){
                    if (assetFileName.equals(fileName)){
                        return true;
                    }
                }
            }catch(Exception ignored){}
        }else{
            // Plain file system path: the result is true only when the file exists.
            File bundleFile = new File(bundleFileName);
            bundleFileExists = bundleFile.exists();
        }
        return bundleFileExists;
    }

    private ViewGroup getContainer(MdcReactRootView.Container container) {
        // Maps the enum to the container views given to the constructor; any other or null value
        // falls back to the main container.
        if (container == MdcReactRootView.Container.MAIN) {
            return mVGMainContainer;
        }else if (container == MdcReactRootView.Container.BOTTOM) {
            return mVGBottomContainer;
        }else if (container == MdcReactRootView.Container.SIDE) {
            return mVGSideContainer;
        }
        return mVGMainContainer;
    }

}
