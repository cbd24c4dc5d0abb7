/*
 * The two converters walk a JSON tree recursively, building a new native map or array at each
 * level, so nested objects and arrays keep their shape. The readers return the caller's default
 * alike for a null map, a missing key and a key set to null.
 */
package com.belsaro.mdc.android.modules.util;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Between JSON and the bridge's maps and arrays, and reads of a JavaScript options object that
 * fall back to a default when the key is missing or null.
 */
public class NativeMapUtils {

    public static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            // The checks run in this order: nested object, nested array, boolean, number, JSON
            // null; anything else is sent in its string form.
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                // Every number is sent as a double, so an integer 3 arrives as 3.0.
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value == JSONObject.NULL) {
                // JSONObject.NULL is a sentinel object matched by identity; without this branch it
                // would reach the string branch and be sent as the text "null".
                map.putNull(key);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    public static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();
        // The same branches as convertJsonToMap, pushed in index order.
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

    public static boolean nullOrEmpty(ReadableMap map) {
        // Copies the map into a HashMap just to test whether it has entries.
        return map == null || map.toHashMap().isEmpty();
    }

    public static String getString(ReadableMap map, String key, String defaultValue) {
        // E.g. for {"mode": null}, getString(map, "mode", "auto") gives "auto", just as a missing
        // key would.
        return has(map, key) ? map.getString(key) : defaultValue;
    }

    public static boolean getBoolean(ReadableMap map, String key, boolean defaultValue) {
        return has(map, key) ? map.getBoolean(key) : defaultValue;
    }

    private static boolean has(ReadableMap map, String key) {
        // The null check on the map lets callers pass an absent options object.
        return map != null && map.hasKey(key) && !map.isNull(key);
    }

    /** True when the array holds value; ignoreCase compares the strings without case. */
    public static boolean arrayContains(ReadableArray array, String value, boolean ignoreCase) {
        // A null array holds nothing; value must not be null, because the comparison is called on
        // it.
        if (array == null) {
            return false;
        }
        for (int i = 0; i < array.size(); i++) {
            // Each item is read as a string before it is compared.
            String item = array.getString(i);
            if (ignoreCase ? value.equalsIgnoreCase(item) : value.equals(item)) {
                return true;
            }
        }
        return false;
    }
}
