package com.belsaro.mdc.android.util.crypto;

import com.belsaro.android.lib.util.StringUtils;

/**
 * MD5 of a text, for file names and cache keys. The library's StringUtils.md5 does the hashing.
 */
public class MD5 {

    private MD5() {
    }

    /** Lower-case hex MD5 of the UTF-8 bytes of text. */
    public static String toMD5(String text) {
        return StringUtils.md5(text);
    }
}
