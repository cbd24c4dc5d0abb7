package com.belsaro.mdc.android.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time to text by numbered format codes. Only the codes the app stores are known; the
 * texts are fixed-width digits, so they sort as the times they stand for.
 */
public class DateTimeUtil {

    /** Date format code: yyyyMMdd, e.g. 20240131. */
    public static final int DATE_YYYYMMDD = 7;
    /** Time format code: HHmmss (24 h), e.g. 093005. */
    public static final int TIME_HHMMSS = 22;

    private DateTimeUtil() {
    }

    /** The date part of date in the given date format code. */
    public static String convertDateToString(Date date, int format) {
        if (format != DATE_YYYYMMDD) {
            throw new IllegalArgumentException("Unknown date format " + format);
        }
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    /** The time part of date in the given time format code. */
    public static String convertTimeToString(Date date, int format) {
        if (format != TIME_HHMMSS) {
            throw new IllegalArgumentException("Unknown time format " + format);
        }
        return new SimpleDateFormat("HHmmss", Locale.US).format(date);
    }

    /** Milliseconds since the epoch, the form the app keeps times in its settings. */
    public static long getTimeStampFromDate(Date date) {
        return date.getTime();
    }
}
