package com.belsaro.mdc.android.gui.base;

import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.belsaro.android.lib.log.Logger;

/**
 * Starts activities for a result and hands the result to a callback that can be replaced before
 * each launch. The launcher is registered when the object is built, so it must be built before the
 * activity is started (MdcBaseActivity builds its launchers in its constructor).
 */
public class MdcActivityResultLauncher {
	public static final String TAG = "MDC_ACTIVITY_RESULT_LAUNCHER";

	/**
	 * Receives the result code (RESULT_OK, RESULT_CANCELED, ...) and the returned intent, which
	 * may be null.
	 */
	public interface Callback {
		void onResult(int resultCode, Intent data);
	}

	private final ActivityResultLauncher<Intent> mLauncher;
	private Callback mCallback = null;

	public MdcActivityResultLauncher(ComponentActivity activity) {
		mLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			Logger.d(TAG, "onActivityResult {}", result.getResultCode());
			// The callback set for the last launch gets the result; with none set it is dropped.
			if (mCallback != null) {
				mCallback.onResult(result.getResultCode(), result.getData());
			}
		});
	}

	/** A null callback launches without listening for the result. */
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public void launch(Intent intent) {
		mLauncher.launch(intent);
	}
}
