package com.belsaro.android.lib;

/**
 * Library-wide switches for the library's own diagnostic output. The library's classes check
 * isLogEnabled() before logging; the app turns both off at start.
 */
public class GulliverLib {

    private static volatile boolean sLogEnabled = true;
    private static volatile boolean sTraceEnabled = true;

    private GulliverLib() {
    }

    public static void enableLog(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void enableTrace(boolean enabled) {
        sTraceEnabled = enabled;
    }

    public static boolean isLogEnabled() {
        return sLogEnabled;
    }
}
