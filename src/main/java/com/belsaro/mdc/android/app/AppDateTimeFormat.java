package com.belsaro.mdc.android.app;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times as the app shows them: the short form of the app's language.
 */
public class AppDateTimeFormat {

    public enum Type {
        DATE
    }

    private AppDateTimeFormat() {
    }

    public static String viewFormat(Type type, Date date) {
        Locale locale = new Locale(AppLang.getInstance().getLang());
        switch (type) {
            case DATE:
            default:
                return DateFormat.getDateInstance(DateFormat.SHORT, locale).format(date);
        }
    }
}
