/*
 * Supplies the React Native bridge with one fixed set of native modules, each built from the same
 * react context, app frame and bundle id. The first createNativeModules call constructs all 29
 * modules and records them in mModules. Later calls keep those same instances, hand each one the
 * new react context, and return the same list. getMdcNativeModule searches that list by each
 * module's reported name, so it finds nothing until createNativeModules has run once. No view
 * managers are contributed.
 */
package com.belsaro.mdc.android.modules.mdcpackage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.modules.BeaconModuleMdcReact;
import com.belsaro.mdc.android.modules.BundleModuleMdcReact;
import com.belsaro.mdc.android.modules.CacheModuleMdcReact;
import com.belsaro.mdc.android.modules.ConstantsModuleMdcReact;
import com.belsaro.mdc.android.modules.CryptoModuleMdcReact;
import com.belsaro.mdc.android.modules.EntityModuleMdcReact;
import com.belsaro.mdc.android.modules.FormModuleMdcReact;
import com.belsaro.mdc.android.modules.GChatModuleMdcReact;
import com.belsaro.mdc.android.modules.GuiBottombarModuleMdcReact;
import com.belsaro.mdc.android.modules.GuiNavbarModuleMdcReact;
import com.belsaro.mdc.android.modules.GuiOrientationModuleMdcReact;
import com.belsaro.mdc.android.modules.GuiSidebarModuleMdcReact;
import com.belsaro.mdc.android.modules.GuiSplashScreenMdcReact;
import com.belsaro.mdc.android.modules.GuiToastModuleMdcReact;
import com.belsaro.mdc.android.modules.GuiTopbarModuleMdcReact;
import com.belsaro.mdc.android.modules.ImageUtilModuleMdcReact;
import com.belsaro.mdc.android.modules.LegacyModuleMdcReact;
import com.belsaro.mdc.android.modules.LocalizationModuleMdcReact;
import com.belsaro.mdc.android.modules.LocationModuleMdcReact;
import com.belsaro.mdc.android.modules.LogModuleMdcReact;
import com.belsaro.mdc.android.modules.MetricModuleMdcReact;
import com.belsaro.mdc.android.modules.MqttModuleMdcReact;
import com.belsaro.mdc.android.modules.NamirialFeaModuleMdcReact;
import com.belsaro.mdc.android.modules.NotificationModuleMdcReact;
import com.belsaro.mdc.android.modules.ResourceModuleMdcReact;
import com.belsaro.mdc.android.modules.SessionModuleMdcReact;
import com.belsaro.mdc.android.modules.SyncModuleMdcReact;
import com.belsaro.mdc.android.modules.TaskModuleMdcReact;
import com.belsaro.mdc.android.modules.UtilModuleMdcReact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MdcPackage implements ReactPackage {

    /**
     * Tag for every Logger.d debug line written by this class.
     */
    public static final String TAG           = "MDC_PACKAGE";

    /**
     * Passed unchanged, together with mBundleId, to every module constructor, so all modules of
     * this package share one frame and one bundle id.
     */
    private final FrmMdcApp      mFrmMdcApp;
    private final String         mBundleId;
    /**
     * Filled once, in registration order, on the first createNativeModules call; the same mutable
     * list object is returned on every call and is what getMdcNativeModule scans.
     */
    private final List<NativeModule> mModules;


    // Module
    private ConstantsModuleMdcReact             constantsModule             = null;
    /**
     * Each module field stays null until the first createNativeModules call and is never reset
     * afterwards; the else branch there relies on all of them being non-null.
     */
    private EntityModuleMdcReact                entityModule                = null;
    private GuiTopbarModuleMdcReact             guiToolbarModule            = null;
    private GuiNavbarModuleMdcReact             guiNavbarModule             = null;
    private GuiBottombarModuleMdcReact          guiBottombarModule          = null;
    private GuiSidebarModuleMdcReact            guiSidebarModule            = null;
    private GuiOrientationModuleMdcReact        guiOrientationModuleMdcReact = null;
    private BundleModuleMdcReact                bundleModule                = null;
    private LocalizationModuleMdcReact          localizationModule          = null;
    private MetricModuleMdcReact                metricModule                = null;
    private SessionModuleMdcReact               sessionModule               = null;
    private SyncModuleMdcReact                  syncModule                  = null;
    private ResourceModuleMdcReact              resourceModule              = null;
    private CacheModuleMdcReact                 cacheModuleMdcReact         = null;
    private TaskModuleMdcReact                  taskModuleMdcReact          = null;
    private GuiToastModuleMdcReact              toastModuleMdcReact         = null;
    private UtilModuleMdcReact                  utilModuleMdcReact          = null;
    private ImageUtilModuleMdcReact             imageUtilModuleMdcReact     = null;
    private CryptoModuleMdcReact                cryptoModuleMdcReact        = null;
    private FormModuleMdcReact                  formModuleMdcReact          = null;
    private NamirialFeaModuleMdcReact           namirialFeaModuleMdcReact   = null;
    private LogModuleMdcReact                   logModuleMdcReact           = null;
    private LegacyModuleMdcReact                legacyModuleMdcReact        = null;
    private LocationModuleMdcReact              locationModuleMdcReact      = null;
    private BeaconModuleMdcReact                beaconModuleMdcReact        = null;
    private GChatModuleMdcReact                 gchatModuleMdcReact        = null;
    private MqttModuleMdcReact                  mqttModuleMdcReact           = null;
    private GuiSplashScreenMdcReact             guiSplashScreenMdcReact     = null;
    private NotificationModuleMdcReact          notificationMdcReact   = null;

    /**
     * Chooses between the two branches of createNativeModules: false means build and register
     * everything, true means only rebind the react context.
     */
    private boolean moduleCreated = false;

    /**
     * Package-private, so instances are created inside this package, as MdcPackageList does; no
     * module is built here because construction needs the react context that only
     * createNativeModules receives.
     */
    MdcPackage(FrmMdcApp frmMdcApp, String bundleId) {
        this.mFrmMdcApp = frmMdcApp;
        this.mBundleId = bundleId;
        this.mModules = new ArrayList<>();
    }

    /**
     * Returns an immutable empty list, so this package registers no native UI components; the
     * bundle id is only logged.
     */
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        Logger.d(TAG, "createViewManagers() bundleId {}", mBundleId);
        return Collections.emptyList();
    }

    /**
     * Called by the bridge with a react context; the first call builds and registers the modules,
     * and each later call reuses them with the new context, so state held by a module survives a
     * context change.
     */
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        Logger.d(TAG, "createNativeModules() bundleId: {}, reactContext: {}", mBundleId, reactContext);

        // Only the first call enters this branch; every later call skips construction, so the
        // module set and its order are fixed by the first call.
        if (!moduleCreated) {

            // Init the ModuleMdcReact
            constantsModule             = new ConstantsModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            entityModule                = new EntityModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            guiToolbarModule            = new GuiTopbarModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            guiNavbarModule             = new GuiNavbarModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            guiBottombarModule          = new GuiBottombarModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            guiSidebarModule            = new GuiSidebarModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            guiOrientationModuleMdcReact = new GuiOrientationModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            bundleModule                = new BundleModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            localizationModule          = new LocalizationModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            metricModule                = new MetricModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            sessionModule               = new SessionModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            syncModule                  = new SyncModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            resourceModule              = new ResourceModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            cacheModuleMdcReact         = new CacheModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            taskModuleMdcReact          = new TaskModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            toastModuleMdcReact         = new GuiToastModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            utilModuleMdcReact          = new UtilModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            imageUtilModuleMdcReact     = new ImageUtilModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            cryptoModuleMdcReact        = new CryptoModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            formModuleMdcReact          = new FormModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            namirialFeaModuleMdcReact   = new NamirialFeaModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            logModuleMdcReact           = new LogModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            legacyModuleMdcReact        = new LegacyModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            locationModuleMdcReact      = new LocationModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            beaconModuleMdcReact        = new BeaconModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            gchatModuleMdcReact         = new GChatModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            mqttModuleMdcReact          = new MqttModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);
            guiSplashScreenMdcReact     = new GuiSplashScreenMdcReact(reactContext, mFrmMdcApp, mBundleId);
            notificationMdcReact        = new NotificationModuleMdcReact(reactContext, mFrmMdcApp, mBundleId);

            // Add the modules
            mModules.add(entityModule);
            // Registration order differs from construction order only here (entity before
            // constants); getMdcNativeModule scans in this order, so if two modules reported the
            // same name the earlier one would be returned.
            mModules.add(constantsModule);
            mModules.add(guiToolbarModule);
            mModules.add(guiNavbarModule);
            mModules.add(guiBottombarModule);
            mModules.add(guiSidebarModule);
            mModules.add(guiOrientationModuleMdcReact);
            mModules.add(bundleModule);
            mModules.add(localizationModule);
            mModules.add(metricModule);
            mModules.add(sessionModule);
            mModules.add(syncModule);
            mModules.add(resourceModule);
            mModules.add(cacheModuleMdcReact);
            mModules.add(taskModuleMdcReact);
            mModules.add(toastModuleMdcReact);
            mModules.add(utilModuleMdcReact);
            mModules.add(imageUtilModuleMdcReact);
            mModules.add(cryptoModuleMdcReact);
            mModules.add(formModuleMdcReact);
            mModules.add(namirialFeaModuleMdcReact);
            mModules.add(logModuleMdcReact);
            mModules.add(legacyModuleMdcReact);
            mModules.add(locationModuleMdcReact);
            mModules.add(beaconModuleMdcReact);
            mModules.add(gchatModuleMdcReact);
            mModules.add(mqttModuleMdcReact);
            mModules.add(guiSplashScreenMdcReact);
            mModules.add(notificationMdcReact);

            // Set only after all adds succeed, so a repeated call never adds a second copy of any
            // module to mModules.
            moduleCreated = true;
        } else {
            // Setup the reactContext
            constantsModule.setReactContext(reactContext);
            entityModule.setReactContext(reactContext);
            guiToolbarModule.setReactContext(reactContext);
            guiNavbarModule.setReactContext(reactContext);
            guiBottombarModule.setReactContext(reactContext);
            guiSidebarModule.setReactContext(reactContext);
            guiOrientationModuleMdcReact.setReactContext(reactContext);
            bundleModule.setReactContext(reactContext);
            localizationModule.setReactContext(reactContext);
            metricModule.setReactContext(reactContext);
            sessionModule.setReactContext(reactContext);
            syncModule.setReactContext(reactContext);
            resourceModule.setReactContext(reactContext);
            cacheModuleMdcReact.setReactContext(reactContext);
            taskModuleMdcReact.setReactContext(reactContext);
            toastModuleMdcReact.setReactContext(reactContext);
            utilModuleMdcReact.setReactContext(reactContext);
            imageUtilModuleMdcReact.setReactContext(reactContext);
            cryptoModuleMdcReact.setReactContext(reactContext);
            formModuleMdcReact.setReactContext(reactContext);
            namirialFeaModuleMdcReact.setReactContext(reactContext);
            logModuleMdcReact.setReactContext(reactContext);
            legacyModuleMdcReact.setReactContext(reactContext);
            locationModuleMdcReact.setReactContext(reactContext);
            beaconModuleMdcReact.setReactContext(reactContext);
            gchatModuleMdcReact.setReactContext(reactContext);
            mqttModuleMdcReact.setReactContext(reactContext);
            guiSplashScreenMdcReact.setReactContext(reactContext);
            notificationMdcReact.setReactContext(reactContext);
        }

        // Return the modules list
        return mModules;
    }

    /**
     * Returns the created {@link NativeModule} with the given name, otherwise returns null.
     *
     * @param name name of the module to return
     * @return the {@link NativeModule} with the given name, otherwise null.
     */
    public NativeModule getMdcNativeModule(String name) {
        Logger.d(TAG, "getMdcNativeModule({}) bundleId {}", name, mBundleId);
        // Linear scan comparing each module's getName() with equals; a null name never matches,
        // and an empty list (createNativeModules not yet called) yields no match.
        for (NativeModule module : mModules) {
            if (module.getName().equals(name)) {
                Logger.d(TAG, "getMdcNativeModule() bundleId{}, return {}", mBundleId, module);
                // The first module in registration order whose name matches is returned; later
                // ones are never examined.
                return module;
            }
        }
        // Reached when no registered module has the given name, including the case where no
        // modules have been created yet.
        return null;
    }
}
