package com.belsaro.mdc.android.util;

import java.security.SecureRandom;

/**
 * One-time PINs, e.g. the code sent by SMS at sign-in.
 */
public class PinGeneratorUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private PinGeneratorUtil() {
    }

    /** digits random decimal digits; leading zeros are kept, so the length is always digits. */
    public static String numericPIN(int digits) {
        StringBuilder sb = new StringBuilder(digits);
        for (int i = 0; i < digits; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
