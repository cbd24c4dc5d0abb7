package com.belsaro.mdc.android.gui.helper;

import android.app.Activity;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Sets the colour of the status bar icons, so they stay readable on the colour behind them.
 */
public class StatusBarHelper {

	public enum StatusBarIconStyle {
		/** Light icons, for a dark status bar background */
		LIGHT,
		/** Dark icons, for a light status bar background */
		DARK
	}

	private StatusBarHelper() {
	}

	public static void setIconStyle(Activity activity, StatusBarIconStyle style) {
		Window window = activity.getWindow();
		// "Light appearance" is the system's name for a light bar, which gets dark icons.
		new WindowInsetsControllerCompat(window, window.getDecorView())
				.setAppearanceLightStatusBars(style == StatusBarIconStyle.DARK);
	}
}
