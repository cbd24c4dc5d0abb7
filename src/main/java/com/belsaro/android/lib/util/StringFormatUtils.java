package com.belsaro.android.lib.util;

import java.util.Arrays;

/**
 * Fills "{}" placeholders, SLF4J style: each one takes the next argument in order; placeholders
 * left without an argument stay as written and extra arguments are ignored. Arrays print their
 * elements.
 */
public class StringFormatUtils {

    private static final String PLACEHOLDER = "{}";

    private StringFormatUtils() {
    }

    public static String format(String pattern, Object... args) {
        String text = pattern == null ? "" : pattern;
        if (args == null || args.length == 0) {
            return text;
        }
        StringBuilder b = new StringBuilder(text.length() + 16 * args.length);
        int from = 0;
        int argIndex = 0;
        int at;
        while (argIndex < args.length && (at = text.indexOf(PLACEHOLDER, from)) >= 0) {
            b.append(text, from, at).append(argToString(args[argIndex++]));
            from = at + PLACEHOLDER.length();
        }
        return b.append(text.substring(from)).toString();
    }

    private static String argToString(Object arg) {
        if (arg != null && arg.getClass().isArray()) {
            String text = Arrays.deepToString(new Object[]{arg});
            return text.substring(1, text.length() - 1);
        }
        return String.valueOf(arg);
    }
}
