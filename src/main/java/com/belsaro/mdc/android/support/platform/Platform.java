package com.belsaro.mdc.android.support.platform;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Device checks.
 */
public class Platform {

    /** Where rooting tools install the su binary. */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"
    };

    private Platform() {
    }

    /**
     * True when the device shows signs of root: a build signed with test keys, or an su binary on
     * a usual path. The context is not needed by these checks (looking up root manager apps would
     * need package-visibility queries in the manifest).
     */
    public static boolean isRooted(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
