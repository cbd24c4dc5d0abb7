package com.belsaro.mdc.android.gui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.support.os.OSUiThread;

/**
 * Message and input dialogs of the screens. They may be asked for from any thread: they are built
 * and shown on the UI thread, and not at all once the screen is closing.
 */
public class MessageDialog {
	public static final String TAG = "MESSAGE_DIALOG";

	/**
	 * Called when the confirm button is pressed, with the typed text for an input dialog and null
	 * for a message dialog. The other buttons only close the dialog.
	 */
	public interface DialogCallback {
		void onPositiveButton(String userText);
	}

	private MessageDialog() {
	}

	/**
	 * A message with up to three buttons. Blank button texts leave the button out, except the
	 * confirm button, which falls back to "OK" so the dialog can always be closed. Only a dialog
	 * with a cancel button can be cancelled with back. imageId (0 for none) is shown as the icon,
	 * tinted with imageColor when that is not 0.
	 */
	public static void showDialog(Activity activity, String title, String generalMessage,
								  String confirmButtonText, String cancelButtonText, String neutralButtonText,
								  int imageId, int imageColor, DialogCallback callback) {
		OSUiThread.run(() -> {
			if (isClosing(activity)) {
				Logger.w(TAG, "showDialog skipped, the screen is closing: {}", generalMessage);
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			if (!isBlank(title)) {
				builder.setTitle(title);
			}
			builder.setMessage(generalMessage);
			if (imageId != 0) {
				Drawable icon = ContextCompat.getDrawable(activity, imageId).mutate();
				if (imageColor != 0) {
					icon.setTint(imageColor);
				}
				builder.setIcon(icon);
			}
			builder.setPositiveButton(buttonText(activity, confirmButtonText), (dialog, which) -> {
				if (callback != null) {
					callback.onPositiveButton(null);
				}
			});
			if (!isBlank(cancelButtonText)) {
				builder.setNegativeButton(cancelButtonText, null);
			}
			if (!isBlank(neutralButtonText)) {
				builder.setNeutralButton(neutralButtonText, null);
			}
			builder.setCancelable(!isBlank(cancelButtonText));
			builder.show();
		});
	}

	/**
	 * Asks for a text (digits only with isNumericKeyboard). maxEditLength caps what can be typed
	 * and minEditLength keeps the confirm button off until enough is typed; -1 (or 0) means no
	 * limit. The confirm button hands the text to the callback.
	 */
	public static void showInputDialog(Activity activity, String title, String message, boolean isNumericKeyboard,
									   int maxEditLength, int minEditLength, String positiveButtonText,
									   String negativeButtonText, DialogCallback callback) {
		OSUiThread.run(() -> {
			if (isClosing(activity)) {
				Logger.w(TAG, "showInputDialog skipped, the screen is closing: {}", message);
				return;
			}
			final EditText input = new EditText(activity);
			input.setId(R.id.message_dialog_input);
			input.setSingleLine(true);
			input.setInputType(isNumericKeyboard ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
			if (maxEditLength > 0) {
				input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxEditLength)});
			}
			// About the dialog's own side margin, so the field lines up with the message
			FrameLayout container = new FrameLayout(activity);
			int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
			container.setPadding(padding, 0, padding, 0);
			container.addView(input);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			if (!isBlank(title)) {
				builder.setTitle(title);
			}
			builder.setMessage(message);
			builder.setView(container);
			builder.setPositiveButton(buttonText(activity, positiveButtonText), (dialog, which) -> {
				if (callback != null) {
					callback.onPositiveButton(input.getText().toString());
				}
			});
			if (!isBlank(negativeButtonText)) {
				builder.setNegativeButton(negativeButtonText, null);
			}
			builder.setCancelable(!isBlank(negativeButtonText));
			AlertDialog dialog = builder.show();

			if (minEditLength > 0) {
				final Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				positive.setEnabled(input.length() >= minEditLength);
				input.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						positive.setEnabled(s.length() >= minEditLength);
					}
				});
			}
		});
	}

	private static String buttonText(Activity activity, String text) {
		return isBlank(text) ? activity.getString(R.string.lbl_ok) : text;
	}

	private static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	private static boolean isClosing(Activity activity) {
		return activity.isFinishing() || activity.isDestroyed();
	}
}
