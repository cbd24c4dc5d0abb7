package com.belsaro.mdc.android.gui;

import android.os.Bundle;

import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.gui.base.MdcBaseActivity;

/**
 * Shown over the app when an administrator command reaches the device (an admin push, or a start
 * that asks for admin access): it tells the user that the administrator is working on the device,
 * and OK brings the user back to the app.
 */
public class FrmAdminAccess extends MdcBaseActivity {
    public static final String TAG = "FRM_ADMIN_ACCESS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frm_admin_access);

        findViewById(R.id.admin_access_ok_button).setOnClickListener(v -> finish());
    }

    @Override
    protected boolean isAutoSyncForm() {
        return false;
    }
}
