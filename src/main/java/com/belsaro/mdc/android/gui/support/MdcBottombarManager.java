package com.belsaro.mdc.android.gui.support;

import android.view.View;
import android.widget.LinearLayout;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.store.datamodelext.BundleExt;

/**
 * The bottom bar of FrmMdcApp: a container under the main area where the "bottombar" bundle is
 * shown. Its definition is that bundle's params in the server's bundle list; with no such bundle,
 * or empty params, the app has no bottom bar. The container stays hidden until show().
 */
public class MdcBottombarManager {
    public static final String TAG = "MDC_BOTTOMBAR";

    private static final String BOTTOMBAR_BUNDLE_ID = "bottombar";

    private final FrmMdcApp mFrmMdcApp;
    private final LinearLayout mContainer;

    public MdcBottombarManager(FrmMdcApp frmMdcApp, LinearLayout bottomContainer) {
        mFrmMdcApp = frmMdcApp;
        mContainer = bottomContainer;
    }

    /** The bottom bar's definition, "" when the app has none */
    public String getDefinition() {
        try {
            for (BundleExt bundle : AppDb.getInstance().getDAOFactory().getDAOBundle().getOrderedBundles()) {
                if (bundle.getBundleId().equalsIgnoreCase(BOTTOMBAR_BUNDLE_ID)) {
                    return StringUtils.trim(bundle.getParams());
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e, "getDefinition()");
        }
        return "";
    }

    public void show() {
        mFrmMdcApp.runOnUiThread(() -> mContainer.setVisibility(View.VISIBLE));
    }
}
