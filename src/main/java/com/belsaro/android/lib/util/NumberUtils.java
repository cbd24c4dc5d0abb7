package com.belsaro.android.lib.util;

/** Number parsing that gives a default instead of throwing. */
public class NumberUtils {

    private NumberUtils() {
    }

    public static int toInt(String value) {
        return toInt(value, 0);
    }

    /** The decimal value of the trimmed text, or defaultValue for null or a text that is not an int. */
    public static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** The decimal value of the trimmed text, or 0 for null or a text that is not a long. */
    public static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }
}
