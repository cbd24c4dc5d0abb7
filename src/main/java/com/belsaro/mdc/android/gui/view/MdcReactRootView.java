package com.belsaro.mdc.android.gui.view;

import android.os.Bundle;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.modules.mdcpackage.MdcPackage;

/**
 * The React root view of one bundle, in one of the shell's containers. It keeps what it was built
 * with (its package, the bundle folder, its instance manager, its native params) and two flags:
 * started once startApplication ran, initialized once the instance's context is ready (set by
 * MdcReactRootViewManager's listener, read from other threads).
 */
public class MdcReactRootView extends ReactRootView {

    /** Where a root view lives in FrmMdcApp's layout */
    public enum Container {
        MAIN,
        SIDE,
        BOTTOM
    }

    private final Container mContainer;
    private final MdcPackage mMdcPackage;
    private final String mBundleRootPath;
    private final String mModuleName;
    private final ReactInstanceManager mReactInstanceManager;
    private final Bundle mNativeParams;
    private final boolean mDevMode;
    private volatile boolean mInitialized = false;
    private boolean mAppStarted = false;

    public MdcReactRootView(FrmMdcApp frmMdcApp, Container container, MdcPackage mdcPackage, String bundleRootPath,
                            String moduleName, ReactInstanceManager reactInstanceManager, Bundle nativeParams, boolean devMode) {
        super(frmMdcApp);
        mContainer = container;
        mMdcPackage = mdcPackage;
        mBundleRootPath = bundleRootPath;
        mModuleName = moduleName;
        mReactInstanceManager = reactInstanceManager;
        mNativeParams = nativeParams;
        mDevMode = devMode;
    }

    /** Starts the bundle's JavaScript application in this view, with the native params. */
    public void startApplication() {
        startReactApplication(mReactInstanceManager, mModuleName, mNativeParams);
        mAppStarted = true;
    }

    public Container getContainer() {
        return mContainer;
    }

    public MdcPackage getMdcPackage() {
        return mMdcPackage;
    }

    public String getBundleRootPath() {
        return mBundleRootPath;
    }

    public String getModuleName() {
        return mModuleName;
    }

    public boolean isDevMode() {
        return mDevMode;
    }

    public boolean isAppStarted() {
        return mAppStarted;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public void setInitialized(boolean initialized) {
        mInitialized = initialized;
    }

    @Override
    public String toString() {
        return "MdcReactRootView{" + mModuleName + ", " + mContainer + ", initialized " + mInitialized + "}";
    }
}
