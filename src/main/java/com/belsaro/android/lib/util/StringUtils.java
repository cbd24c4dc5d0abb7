package com.belsaro.android.lib.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Null-tolerant string helpers: a null input is treated as the empty string, so results can be
 * dereferenced without checks.
 */
public class StringUtils {

    private StringUtils() {
    }

    /** The trimmed text, or "" for null. */
    public static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /** True for null or a text of length zero. */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Replaces every occurrence of target; null text gives "", a null or empty target changes nothing. */
    public static String replace(String value, String target, String replacement) {
        if (value == null) {
            return "";
        }
        if (isEmpty(target)) {
            return value;
        }
        return value.replace(target, replacement == null ? "" : replacement);
    }

    /** Compares as String.compareTo, with null sorting before every text. */
    public static int compareTo(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of the text (null is hashed as ""). */
    public static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(nullToEmpty(value).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
