package com.belsaro.mdc.android.util;

import com.belsaro.android.lib.util.JSonUtils;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * org.json helpers: read a JSON object from a file or a text, typed reads, and object to JSON.
 */
public class JSONUtil {

    private JSONUtil() {
    }

    /** The JSON object held in a UTF-8 file; null when the text is not a JSON object. */
    public static JSONObject objectFromFile(File file) throws IOException {
        return objectFromString(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
    }

    /** The JSON object in text; null for null or text that is not a JSON object (e.g. an HTML error page). */
    public static JSONObject objectFromString(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The value under key as text (a number reads as its digits); null when absent or null. */
    public static String getString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return null;
        }
        return json.optString(key);
    }

    /** The value under key as a long; 0 when absent or not a number. */
    public static long getLong(JSONObject json, String key) {
        return json == null ? 0 : json.optLong(key);
    }

    /** The object as JSON text, by its fields (lists as arrays, maps as objects). */
    public static String toJson(Object object) {
        return JSonUtils.objectToJson(object);
    }
}
