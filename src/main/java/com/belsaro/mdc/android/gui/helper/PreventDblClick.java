package com.belsaro.mdc.android.gui.helper;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * Lets one click per key through within an interval, so a double tap on a button does not start
 * its action (a sign-in, a form) twice. Each key (one per button) has its own clock.
 */
public class PreventDblClick {

	/** Interval used when the caller gives none. */
	public static final int DEFAULT_INTERVAL_MS = 1000;

	// Time of the last click let through, per key
	private static final HashMap<String, Long> sLastClick = new HashMap<>();

	private PreventDblClick() {
	}

	public static boolean canClick(String key) {
		return canClick(key, DEFAULT_INTERVAL_MS);
	}

	/**
	 * True, and the click is recorded, when no click of this key was let through in the last
	 * intervalMs. A refused click does not move the clock, so a fast series of taps still lets one
	 * through every interval.
	 */
	public static synchronized boolean canClick(String key, int intervalMs) {
		long now = SystemClock.elapsedRealtime();
		Long last = sLastClick.get(key);
		if (last != null && now - last < intervalMs) {
			return false;
		}
		sLastClick.put(key, now);
		return true;
	}
}
