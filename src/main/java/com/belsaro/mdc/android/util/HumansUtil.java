package com.belsaro.mdc.android.util;

/**
 * Texts for people reading logs.
 */
public class HumansUtil {

    private HumansUtil() {
    }

    /**
     * A duration as hours, minutes, seconds and milliseconds, leading zero units left out:
     * 450 gives "450ms", 3723450 gives "1h 2m 3s 450ms".
     */
    public static String humanTimeMillis(long millis) {
        String sign = millis < 0 ? "-" : "";
        long rest = Math.abs(millis);
        long hours = rest / 3_600_000;
        long minutes = rest / 60_000 % 60;
        long seconds = rest / 1000 % 60;
        StringBuilder sb = new StringBuilder(sign);
        if (hours > 0) {
            sb.append(hours).append("h ");
        }
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append("m ");
        }
        if (rest >= 1000) {
            sb.append(seconds).append("s ");
        }
        return sb.append(rest % 1000).append("ms").toString();
    }
}
