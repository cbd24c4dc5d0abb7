/*
 * Inflates the about layout, fills in the version text, and wraps the view in an AlertDialog whose
 * OK button only closes it. The reactivation link follows the flag at the moment show() runs, so
 * the flag must be set before then. Tapping the link closes the dialog first and then starts
 * activation on the host screen.
 */
package com.belsaro.mdc.android.gui.dialog;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.gui.FrmMdcApp;

/**
 * The "About" dialog: the app's logo, name and version. It can also offer a link that starts the
 * activation of this device again (with another code), hidden unless asked for.
 */
public class AboutDialog {
	public static final String TAG = "ABOUT_DIALOG";

	private final FrmMdcApp mFrmMdcApp;
	/**
	 * The link starts hidden unless setReActivationLinkVisible(true) is called before show().
	 */
	private boolean mReActivationLinkVisible = false;

	public AboutDialog(FrmMdcApp frmMdcApp) {
		mFrmMdcApp = frmMdcApp;
	}

	public void setReActivationLinkVisible(boolean visible) {
		mReActivationLinkVisible = visible;
	}

	public void show() {
		View view = mFrmMdcApp.getLayoutInflater().inflate(R.layout.dialog_about, null);
		((TextView) view.findViewById(R.id.about_version)).setText(getVersionText());

		AlertDialog dialog = new AlertDialog.Builder(mFrmMdcApp)
				.setView(view)
				.setPositiveButton(R.string.lbl_ok, null)
				.create();

		TextView link = view.findViewById(R.id.about_reactivation_link);
		link.setVisibility(mReActivationLinkVisible ? View.VISIBLE : View.GONE);
		// The dialog is created before the listener is set, so the click can dismiss it before
		// activation starts.
		link.setOnClickListener(v -> {
			dialog.dismiss();
			mFrmMdcApp.activation();
		});
		dialog.show();
	}

	private String getVersionText() {
		try {
			PackageInfo info = mFrmMdcApp.getPackageManager().getPackageInfo(mFrmMdcApp.getPackageName(), 0);
			// The version name and the long version code are filled into the version string.
			return mFrmMdcApp.getString(R.string.lbl_about_version, info.versionName, info.getLongVersionCode());
		} catch (PackageManager.NameNotFoundException ex) {
			Logger.e(TAG, ex);
			// If the package cannot be found, the version line is left empty.
			return "";
		}
	}
}
