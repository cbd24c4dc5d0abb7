package com.belsaro.mdc.android.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;

/**
 * Tells that a newer version of the app is in the store and opens the store page. With the extra
 * "mandatory" the update cannot be put off: "later" is hidden and back closes the app.
 */
public class FrmStoreAppUpdate extends MdcBaseActivity {
    public static final String TAG = "FRM_STORE_APP_UPDATE";
    public static final String EXTRA_MANDATORY = "mandatory";

    private boolean mMandatory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_store_app_update);

        mMandatory = getIntent().getBooleanExtra(EXTRA_MANDATORY, false);

        TextView message = findViewById(R.id.store_update_message);
        message.setText(mMandatory ? R.string.msg_frm_store_app_update_mandatory : R.string.msg_frm_store_app_update);

        findViewById(R.id.store_update_button).setOnClickListener(v -> openStore());
        View later = findViewById(R.id.store_update_later_button);
        later.setVisibility(mMandatory ? View.GONE : View.VISIBLE);
        later.setOnClickListener(v -> finish());
    }

    @Override
    public void onBackPressed() {
        // A mandatory update cannot be skipped: back leaves the app instead of going on with it
        if (mMandatory) {
            closeAppWithoutMessage(false);
        } else {
            finish();
        }
    }

    @Override
    protected boolean isAutoSyncForm() {
        return false;
    }

    // The store app's page of this app, or the store's web page when no store app is installed
    private void openStore() {
        String packageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException ex) {
            Logger.d(TAG, "no store app, opening the store web page");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
