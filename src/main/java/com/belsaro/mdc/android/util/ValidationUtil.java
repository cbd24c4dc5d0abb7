package com.belsaro.mdc.android.util;

import android.util.Patterns;

/**
 * Syntax checks of user input.
 */
public class ValidationUtil {

    private ValidationUtil() {
    }

    /** True when the whole text is an e-mail address; null and "" are not. */
    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
