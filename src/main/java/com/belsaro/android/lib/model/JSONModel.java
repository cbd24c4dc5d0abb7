package com.belsaro.android.lib.model;

import com.belsaro.android.lib.util.JSonUtils;

/**
 * Base of the JSON-mapped models: their fields are filled by parsing and written back as they
 * are named.
 */
public class JSONModel {

    public String toJson() {
        return JSonUtils.objectToJson(this);
    }

    /** The parsed object, or null when json is null, empty or not valid for type. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return JSonUtils.jsonToObject(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
