package com.belsaro.mdc.android.sync;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One table row exchanged by the sync: column name to value, in column order. A null value is an
 * SQL NULL.
 */
public class DataValues {

    private final LinkedHashMap<String, String> mValues = new LinkedHashMap<>();

    public void put(String column, String value) {
        mValues.put(column, value);
    }

    public String get(String column) {
        return mValues.get(column);
    }

    /** The columns and values in insertion order (live view). */
    public Map<String, String> getValues() {
        return mValues;
    }
}
