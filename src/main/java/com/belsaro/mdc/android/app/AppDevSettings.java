package com.belsaro.mdc.android.app;

import android.content.Context;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.mdc.android.store.dao.DAOKeyValue;
import com.belsaro.mdc.android.support.callback.FinishCallback;
import com.belsaro.mdc.android.support.os.OSUiThread;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Developer settings per bundle (table devsettings, bundle id to JSON): whether a bundle is
 * loaded from a development (Metro) server instead of its file, and that server's host:port.
 * Only users with debugging enabled get them applied.
 */
public class AppDevSettings {

    public static final String TAG = "APP_DEV_SETTINGS";

    // The React Native developer support reads the development server from this preference.
    private static final String PREFS_DEBUG_HTTP_HOST = "debug_http_host";
    private static final int STATUS_TIMEOUT_MS = 3000;

    /** One bundle's development server. */
    public static class DevSetting extends JSONModel {
        private String bundleId;
        private boolean enabled;
        private String host;

        public boolean isEnabled() {
            return enabled;
        }

        /** host:port of the development server. */
        public String getHost() {
            return host;
        }

        @Override
        public String toString() {
            return "DevSetting{bundleId='" + bundleId + "', enabled=" + enabled + ", host='" + host + "'}";
        }
    }

    private static AppDevSettings instance;

    private AppDevSettings() {
    }

    public static synchronized AppDevSettings getInstance() {
        if (instance == null) {
            instance = new AppDevSettings();
        }
        return instance;
    }

    private DAOKeyValue store() {
        return new DAOKeyValue(AppDb.getInstance().getDatabase(), AppDb.TABLE_DEVSETTINGS.getName());
    }

    /** The setting of the bundle, null when it has none. */
    public DevSetting get(String bundleId) {
        String json = store().getAll().get(bundleId);
        DevSetting setting = json == null ? null : JSONModel.fromJson(json, DevSetting.class);
        if (setting != null) {
            setting.bundleId = bundleId;
        }
        return setting;
    }

    /** Sets the bundle's development server and whether the bundle loads from it. */
    public void put(String bundleId, boolean enabled, String host) {
        DevSetting setting = new DevSetting();
        setting.enabled = enabled;
        setting.host = host;
        store().put(bundleId, setting.toJson());
    }

    /** The first bundle set to load from a development server, null when none. */
    private DevSetting getEnabled() {
        for (Map.Entry<String, String> entry : store().getAll().entrySet()) {
            DevSetting setting = JSONModel.fromJson(entry.getValue(), DevSetting.class);
            if (setting != null && setting.enabled) {
                setting.bundleId = entry.getKey();
                return setting;
            }
        }
        return null;
    }

    public boolean isDebugModuleEnabled() {
        return getEnabled() != null;
    }

    /** Points the React Native developer support at the bundle's development server. */
    public void initDevPrefs(Context context, DevSetting devSetting) {
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString(PREFS_DEBUG_HTTP_HOST, devSetting.getHost()).apply();
    }

    public void clear() {
        store().clear();
        Context context = App.getInstance();
        context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().remove(PREFS_DEBUG_HTTP_HOST).apply();
    }

    /**
     * Reports, on the UI thread, which bundle to load from its development server: (true, "")
     * when none is to be (the user has no debugging, or no bundle is set so), (true, bundleId)
     * when that bundle's server answers, (false) when it does not.
     */
    public void checkDebugServer(boolean userDebugEnabled, FinishCallback callback) {
        final DevSetting setting = userDebugEnabled ? getEnabled() : null;
        if (setting == null) {
            callback.onFinish(true, "");
            return;
        }
        new Thread(() -> {
            boolean running = isServerRunning(setting.getHost());
            Logger.d(TAG, "checkDebugServer {} running {}", setting, running);
            OSUiThread.run(() -> {
                if (running) {
                    callback.onFinish(true, setting.bundleId);
                } else {
                    callback.onFinish(false);
                }
            });
        }).start();
    }

    // A Metro server answers its status path with "packager-status:running".
    private static boolean isServerRunning(String host) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + host + "/status").openConnection();
            connection.setConnectTimeout(STATUS_TIMEOUT_MS);
            connection.setReadTimeout(STATUS_TIMEOUT_MS);
            if (connection.getResponseCode() != 200) {
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                return IOUtils.toString(in, StandardCharsets.UTF_8).contains("packager-status:running");
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
