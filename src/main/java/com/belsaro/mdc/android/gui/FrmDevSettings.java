/*
 * Builds one checkbox and one host field for each bundle read from the database. Three parallel
 * lists record, in the same index order, the bundle id and its two views, so that save() can match
 * each row back to its bundle. save() compares every row with the stored setting, writes only the
 * rows that differ, and finishes with a result the caller can check.
 */
package com.belsaro.mdc.android.gui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppDb;
import com.belsaro.mdc.android.app.AppDevSettings;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;
import com.belsaro.mdc.android.store.datamodelext.BundleExt;

import java.util.ArrayList;
import java.util.List;

/**
 * The developer settings of the developer options: for each installed bundle, whether it loads
 * from a development (Metro) server instead of its file, and that server's host:port. Save
 * stores them and returns RESULT_OK with "devsettingschanged" true when any of them changed.
 */
public class FrmDevSettings extends MdcBaseActivity {
    public static final String TAG = "FRM_DEV_SETTINGS";

    public static final String RESULT_EXTRA_CHANGED = "devsettingschanged";

    /**
     * Index i in each of the three lists belongs to the same bundle. The lists are filled only in
     * onCreate, and save() walks them by that shared index.
     */
    private final List<String> mBundleIds = new ArrayList<>();
    private final List<CheckBox> mEnabledViews = new ArrayList<>();
    private final List<EditText> mHostViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_dev_settings);
        setTitle(R.string.title_frm_dev_settings);

        LinearLayout rows = findViewById(R.id.frm_dev_settings_bundles);
        // If the database read fails, the list stays empty, so the screen shows the "no bundles"
        // message instead of failing.
        List<BundleExt> bundles = new ArrayList<>();
        try {
            bundles = AppDb.getInstance().getDAOFactory().getDAOBundle().getOrderedBundles();
        } catch (Exception e) {
            Logger.e(TAG, e, "onCreate()");
        }
        AppDevSettings devSettings = AppDevSettings.getInstance();
        for (BundleExt bundle : bundles) {
            AppDevSettings.DevSetting setting = devSettings.get(bundle.getBundleId());
            CheckBox enabled = new CheckBox(this);
            enabled.setText(bundle.getBundleId());
            // A bundle with no stored setting starts unchecked with an empty host.
            enabled.setChecked(setting != null && setting.isEnabled());
            EditText host = new EditText(this);
            host.setHint(R.string.lbl_frm_dev_settings_host);
            host.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            host.setText(setting != null ? StringUtils.trim(setting.getHost()) : "");
            rows.addView(enabled);
            rows.addView(host);
            mBundleIds.add(bundle.getBundleId());
            mEnabledViews.add(enabled);
            mHostViews.add(host);
        }
        if (bundles.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(R.string.msg_frm_dev_settings_no_bundles);
            rows.addView(none);
        }

        findViewById(R.id.frm_dev_settings_save).setOnClickListener(v -> save());
    }

    private void save() {
        AppDevSettings devSettings = AppDevSettings.getInstance();
        boolean changed = false;
        for (int i = 0; i < mBundleIds.size(); i++) {
            String bundleId = mBundleIds.get(i);
            boolean enabled = mEnabledViews.get(i).isChecked();
            String host = StringUtils.trim(mHostViews.get(i).getText().toString());
            AppDevSettings.DevSetting old = devSettings.get(bundleId);
            // With no stored setting, a row counts as unchanged only when it is unchecked and its
            // host is empty, so saving without edits writes nothing. For example, a stored setting
            // that is enabled with host "h:8081", shown unchecked with the same host, is not the
            // same and is written as put(id, false, "h:8081").
            boolean same = old == null ? !enabled && host.isEmpty()
                    : old.isEnabled() == enabled && host.equals(StringUtils.trim(old.getHost()));
            if (!same) {
                // A disabled setting is still stored, and its typed host is kept with it.
                devSettings.put(bundleId, enabled, host);
                changed = true;
            }
        }
        Logger.d(TAG, "save changed {}", changed);
        // RESULT_OK is returned even when nothing changed; the extra tells the caller whether
        // anything did.
        setResult(RESULT_OK, new Intent().putExtra(RESULT_EXTRA_CHANGED, changed));
        finish();
    }

    @Override
    protected boolean isAutoSyncForm() {
        return false;
    }
}
