package com.belsaro.mdc.android.util;

import com.belsaro.android.lib.util.JSonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed reads, with defaults, from a map parsed from JSON (push operation parameters), where
 * values arrive as String, Double, Boolean, nested maps or lists.
 */
public class HashmapUtil {

    private HashmapUtil() {
    }

    /** The value as text: a string as it is, a map or list as its JSON, others by String.valueOf. */
    public static String getString(HashMap<String, Object> map, String key, String defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Map || value instanceof Iterable) {
            return JSonUtils.objectToJson(value);
        }
        return String.valueOf(value);
    }

    /** A nested map as JSON text (what the bundle reads as its params); a string is kept as it is. */
    public static String getHashMapAsString(HashMap<String, Object> map, String key, String defaultValue) {
        return getString(map, key, defaultValue);
    }

    /** A boolean, or a "true"/"false" string; anything else gives the default. */
    public static boolean getBool(HashMap<String, Object> map, String key, boolean defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String && (value.equals("true") || value.equals("false"))) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }
}
