package com.belsaro.mdc.android.network.client;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.app.App;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * The session of the signed-in user, shared by the whole process. It is also kept in the app's
 * private files, because a remembered user stays logged in across restarts and every later call
 * needs the session's tokens (and its refresh token once they expire).
 */
public final class MdcHttpSessionCache {

	public static final String TAG = "MDC_HTTP_SESSION_CACHE";

	private static final String SESSION_FILE_NAME = "cache-mdchttpsession.json";

	private static MdcHttpSession mSession = null;
	private static boolean mLoaded = false;

	private MdcHttpSessionCache() {
	}

	private static File getSessionFile() {
		return new File(App.getInstance().getFilesDir() + "/connectionparams", SESSION_FILE_NAME);
	}

	public static synchronized MdcHttpSession getSession() {
		if (!mLoaded) {
			mLoaded = true;
			try {
				File sessionFile = getSessionFile();
				if (sessionFile.exists()) {
					mSession = MdcHttpSession.fromJson(StringUtils.trim(FileUtils.readFileToString(sessionFile, "UTF-8")), MdcHttpSession.class);
				}
			} catch (Exception e) {
				Logger.e(TAG, e, "getSession() stored session unreadable");
			}
		}
		return mSession;
	}

	public static synchronized boolean sessionExists() {
		return getSession() != null;
	}

	/** A null session clears the cache and its file. */
	public static synchronized void setSession(MdcHttpSession session) {
		mSession = session;
		mLoaded = true;
		try {
			File sessionFile = getSessionFile();
			if (session == null) {
				FileUtils.deleteQuietly(sessionFile);
			} else {
				FileUtils.writeStringToFile(sessionFile, session.toJson(), "UTF-8");
			}
		} catch (Exception e) {
			Logger.e(TAG, e, "setSession() session not stored");
		}
	}
}
