package com.belsaro.android.lib.util;

import com.google.gson.Gson;

/** Object to JSON text and back, by field name. */
public class JSonUtils {

    private static final Gson GSON = new Gson();

    private JSonUtils() {
    }

    public static String objectToJson(Object object) {
        return GSON.toJson(object);
    }

    /** Throws JsonSyntaxException on text that is not JSON for type. */
    public static <T> T jsonToObject(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
