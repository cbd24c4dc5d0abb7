package com.belsaro.mdc.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.belsaro.android.lib.log.Logger;

import java.security.MessageDigest;

/**
 * Facts about the app's own package.
 */
public class PackageUtil {

    public static final String TAG = "PACKAGE_UTIL";

    private PackageUtil() {
    }

    /**
     * SHA-1 fingerprint of the app's signing certificate, as upper-case hex pairs joined by ':'
     * (the form sign-in consoles ask for); "" when the package has no signature to read.
     */
    public static String getSH1(Context context) {
        try {
            Signature[] signatures = getSignatures(context);
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            Signature signature = signatures[0];
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Exception e) {
            Logger.e(TAG, "getSH1 error: {}", e.getMessage());
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    private static Signature[] getSignatures(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // GET_SIGNING_CERTIFICATES and signingInfo exist from API 28; older devices only have GET_SIGNATURES.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        }
        return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    }
}
