package com.belsaro.mdc.android.gui.dialog.progressdialog;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.support.os.OSUiThread;

/**
 * The one progress dialog of the app: a spinner with a message that the user cannot close. A new
 * request replaces the dialog on screen (or only its message, on the same screen), and
 * dismissDialogs closes it. Any thread may call; the work is done on the UI thread.
 */
public class ProgressDialog {
	public static final String TAG = "PROGRESS_DIALOG";

	private static AlertDialog sDialog = null;
	private static Activity sActivity = null;
	private static TextView sMessage = null;

	private ProgressDialog() {
	}

	public static void showWaitingDialog(Activity activity) {
		show(activity, activity.getString(R.string.msg_progress_waiting));
	}

	public static void showWaitingDialogMessage(Activity activity, String message) {
		show(activity, message);
	}

	public static void showSyncDialog(Activity activity) {
		show(activity, activity.getString(R.string.msg_progress_sync));
	}

	public static void dismissDialogs() {
		OSUiThread.run(ProgressDialog::dismissShown);
	}

	private static void show(Activity activity, String message) {
		OSUiThread.run(() -> {
			if (sDialog != null && sDialog.isShowing() && sActivity == activity) {
				sMessage.setText(message);
				return;
			}
			dismissShown();
			if (activity.isFinishing() || activity.isDestroyed()) {
				Logger.w(TAG, "show skipped, the screen is closing: {}", message);
				return;
			}
			int padding = Math.round(24 * activity.getResources().getDisplayMetrics().density);
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setPadding(padding, padding, padding, padding);
			layout.addView(new ProgressBar(activity));
			TextView text = new TextView(activity);
			text.setId(R.id.progress_dialog_message);
			text.setPadding(padding, 0, 0, 0);
			text.setText(message);
			layout.addView(text);

			sDialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(false).show();
			sActivity = activity;
			sMessage = text;
		});
	}

	private static void dismissShown() {
		if (sDialog != null) {
			try {
				sDialog.dismiss();
			} catch (IllegalArgumentException ex) {
				// The window went away with its screen already
				Logger.d(TAG, "dismiss: {}", ex.getMessage());
			}
		}
		sDialog = null;
		sActivity = null;
		sMessage = null;
	}
}
