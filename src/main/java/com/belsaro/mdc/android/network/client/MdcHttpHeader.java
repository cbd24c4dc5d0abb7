/*
 * Builds the identification header sent with a request: command, area, an app version string with
 * the OS release and device model, protocol version 50, a debug flag, the Android device id and
 * the current language. All values are fixed in the constructor. getFormattedHeader renders them
 * either as one dash-joined string or as Gson JSON of the whole object.
 */
package com.belsaro.mdc.android.network.client;

import android.os.Build;

import com.google.gson.Gson;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;
import com.belsaro.mdc.android.app.AppLang;

import java.io.Serializable;

public class MdcHttpHeader implements Serializable {

	/**
	 * This is an instance field rather than static, so Gson writes it into the JSON output along
	 * with mHeaderFormat.
	 */
	private final boolean DEBUG_SYNC = false;
	private String command;
	private String appversion;
	private int protocolversion;
	private String area;
	private boolean debugsync;
	private String deviceId;
	private String lang;
	
	private HeaderFormat mHeaderFormat;
	
	public enum HeaderFormat {
	    NORMAL, JSON
	}

	public static final String TAG = "SYNC_HEADER";

	public MdcHttpHeader(final String command, final String area, HeaderFormat headerFormat) {
		this.command = command;
		this.mHeaderFormat = headerFormat;
		appversion = getAppVersion();
		protocolversion = 50;
		this.area = area;
		debugsync = DEBUG_SYNC;
		deviceId = App.getInstance().getAndroidDeviceId();
		lang = AppLang.getInstance().getLang();
	}
	
	 
	/**
	 * Turns every '-' in the value into '_', so the version adds no dashes of its own to the
	 * dash-joined NORMAL header.
	 */
	private String normalizeValue(String value) {
		return StringUtils.replace(value, "-", "_");
	}
	
	private String getAppVersion() {
		final String appVersion = "4.0.0-10353 [MDCX Android '" + Build.VERSION.RELEASE;

		final int MAX_DEVICE_LENGTH = 30;
		String device = StringUtils.trim(Build.MODEL);
		// After trimming, a model name longer than 30 characters is cut to its first 30.
		if (device.length() > MAX_DEVICE_LENGTH) {
			device = device.substring(0, MAX_DEVICE_LENGTH);
		}
		
		return appVersion + "',Device '" + device + "']";
	}

	public String getCommand() { return command; }
	public String getAppversion() { return appversion; }
	public int getProtocolversion() { return protocolversion; }
	public String getArea() { return area; }
	public boolean isDebugsync() { return debugsync; }
	public String getDeviceId() { return deviceId; }
	public String getLang() {return lang; }

	public String toJson() {
		final Gson gson = new Gson();
		return gson.toJson(this);
	}

	public String getFormattedHeader() {
		String header = "";
		
		if (mHeaderFormat == HeaderFormat.NORMAL) {
			// For command SYNC, area A1 and language en, this gives
			// SYNC-<version>-SYV:50-A1-false-<deviceId>-en.
			header = command + "-" + normalizeValue(appversion) + "-SYV:" + protocolversion + "-" + area
					+ "-" + debugsync + "-" + deviceId + "-" + lang;
			
		} else if (mHeaderFormat == HeaderFormat.JSON) {
			final Gson gson = new Gson();
			header = gson.toJson(this);	
		}	
		
		Logger.d(TAG, header);
		return header;
	}
}
