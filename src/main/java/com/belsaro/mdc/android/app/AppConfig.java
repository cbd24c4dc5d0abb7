package com.belsaro.mdc.android.app;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.eventbus.ChangedAppConfigEvent;
import com.belsaro.mdc.android.store.dao.DAOKeyValue;

import org.greenrobot.eventbus.EventBus;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's configuration: string-keyed values read as text, int, long or boolean. Three layers,
 * the later winning: the defaults shipped in assets/appconfig.properties, the server's config
 * (table configtable, written by the sync) and the values the app sets itself with setValue
 * (table appsettings, which a sync never clears). A key nobody set reads as "", 0 or false.
 * Reads come from memory; writes go to the database at once.
 */
public class AppConfig {

    public static final String TAG = "APP_CONFIG";

    /**
     * Marks the classes that read and write config keys. The keys are plain strings at the call
     * sites, so it declares none.
     */
    public interface ParamsKeys {
    }

    private static final String DEFAULTS_ASSET = "appconfig.properties";

    private static AppConfig instance;

    private final App mApp;
    private volatile Map<String, String> mValues = new ConcurrentHashMap<>();
    private volatile ArrayList<String> mLastChangedKeys = new ArrayList<>();

    private AppConfig(App app) {
        mApp = app;
        mValues = load();
    }

    /** The config of the running App (a new App instance reads its own database). */
    public static synchronized AppConfig getInstance() {
        App app = App.getInstance();
        if (instance == null || instance.mApp != app) {
            instance = new AppConfig(app);
        }
        return instance;
    }

    private DAOKeyValue serverConfig() {
        return new DAOKeyValue(AppDb.getInstance().getDatabase(), AppDb.TABLE_CONFIGTABLE.getName());
    }

    private DAOKeyValue appSettings() {
        return new DAOKeyValue(AppDb.getInstance().getDatabase(), AppDb.TABLE_APPSETTINGS.getName());
    }

    private Map<String, String> load() {
        Map<String, String> values = new ConcurrentHashMap<>();
        Properties defaults = new Properties();
        try (InputStream in = mApp.getAssets().open(DEFAULTS_ASSET)) {
            defaults.load(in);
        } catch (Exception e) {
            Logger.e(TAG, e, "defaults not readable");
        }
        for (String key : defaults.stringPropertyNames()) {
            values.put(key, defaults.getProperty(key));
        }
        putAll(values, serverConfig().getAll());
        // An empty value the app set is no value of its own (a reset): the key reads its server or default value.
        Map<String, String> appValues = appSettings().getAll();
        appValues.values().removeIf(value -> value == null || value.isEmpty());
        putAll(values, appValues);
        return values;
    }

    private static void putAll(Map<String, String> values, Map<String, String> layer) {
        for (Map.Entry<String, String> entry : layer.entrySet()) {
            values.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
    }

    /** Reads the three layers again (after a sync wrote the config table); notifyChange tells which keys changed. */
    public synchronized void reload() {
        Map<String, String> old = mValues;
        Map<String, String> values = load();
        ArrayList<String> changed = new ArrayList<>();
        for (String key : values.keySet()) {
            if (!Objects.equals(values.get(key), old.get(key))) changed.add(key);
        }
        for (String key : old.keySet()) {
            if (!values.containsKey(key)) changed.add(key);
        }
        mValues = values;
        mLastChangedKeys = changed;
        Logger.d(TAG, "reload() changed keys: {}", changed);
    }

    /** Posts a ChangedAppConfigEvent naming the keys the last reload changed. */
    public void notifyChange() {
        EventBus.getDefault().post(new ChangedAppConfigEvent(new ArrayList<>(mLastChangedKeys)));
    }

    /** Drops every value the app set, so the keys read their server or default values again. */
    public synchronized void clear() {
        appSettings().clear();
        mValues = load();
    }

    /** Every key starting with keyPrefix, without the prefix, with its value. */
    public HashMap<String, String> readValues(String keyPrefix) {
        HashMap<String, String> result = new HashMap<>();
        for (Map.Entry<String, String> entry : mValues.entrySet()) {
            if (entry.getKey().startsWith(keyPrefix)) {
                result.put(entry.getKey().substring(keyPrefix.length()), entry.getValue());
            }
        }
        return result;
    }

    /** The value of key, "" when none. */
    public String getStringValue(String key) {
        String value = mValues.get(key);
        return value == null ? "" : value;
    }

    public int getIntValue(String key) {
        return getIntValue(key, 0);
    }

    /** The value of key as an int, defaultValue when none or not a number. */
    public int getIntValue(String key, int defaultValue) {
        return NumberUtils.toInt(mValues.get(key), defaultValue);
    }

    public long getLongValue(String key) {
        return NumberUtils.toLong(mValues.get(key));
    }

    /** true for "true" (any case) or a non-zero number. */
    public boolean getBooleanValue(String key) {
        String value = getStringValue(key).trim();
        return value.equalsIgnoreCase("true") || NumberUtils.toInt(value) != 0;
    }

    // No lock: a write that waits for the database while a sync's transaction on another thread
    // holds it must not hold a lock that thread needs (as AppLogin's writes).
    public void setValue(String key, String value) {
        String text = value == null ? "" : value;
        appSettings().put(key, text);
        if (text.isEmpty()) {
            mValues = load();
        } else {
            mValues.put(key, text);
        }
    }

    public void setValue(String key, boolean value) {
        setValue(key, String.valueOf(value));
    }

    public void setValue(String key, int value) {
        setValue(key, String.valueOf(value));
    }

    public void setValue(String key, long value) {
        setValue(key, String.valueOf(value));
    }
}
