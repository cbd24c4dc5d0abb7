/*
 * Groups the two package sources for one bundle. The runtime package list comes from the
 * application's React Native host, which must be an App.MdcxReactNativeHost or the cast in the
 * constructor throws ClassCastException. A fresh MdcPackage is built from the same frame and
 * bundle id.
 */
package com.belsaro.mdc.android.modules.mdcpackage;

import com.facebook.react.ReactPackage;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.gui.FrmMdcApp;

import java.util.ArrayList;

public class MdcPackageList {

    public static final String TAG           = "MDC_PACKAGE_LIST";

    private final FrmMdcApp      mFrmMdcApp;
    private final String         mBundleId;
    private final ArrayList<ReactPackage> runtimePackages;

    private final MdcPackage mdcxPackage;

    public MdcPackageList(FrmMdcApp frmMdcApp, String bundleId) {
        this.mFrmMdcApp = frmMdcApp;
        this.mBundleId = bundleId;
        this.runtimePackages = ((App.MdcxReactNativeHost)App.getInstance().getReactNativeHost()).getRuntimePackages();
        // Each MdcPackageList creates its own MdcPackage, so its modules are separate instances
        // from those of any other bundle's list.
        this.mdcxPackage = new MdcPackage(frmMdcApp, bundleId);
    }

    public ArrayList<ReactPackage> getRuntimePackages() {
        return runtimePackages;
    }

    public ReactPackage getMdcxBuiltInPackage() {
        return mdcxPackage;
    }
}
