package com.belsaro.mdc.android.app;

import android.content.res.Resources;

/**
 * The app's language: the one set in the config key "lang" when there is one (it overrides the
 * device's), else the device's. The last language the app ran with is kept, so that a change can
 * be noticed at the next resume.
 */
public class AppLang {

    public static final String TAG = "APP_LANG";

    private static AppLang instance;

    private AppLang() {
    }

    public static synchronized AppLang getInstance() {
        if (instance == null) {
            instance = new AppLang();
        }
        return instance;
    }

    public boolean isOverrideDefaultLang() {
        return !AppConfig.getInstance().getStringValue("lang").trim().isEmpty();
    }

    /** The language code, e.g. "it". */
    public String getLang() {
        if (isOverrideDefaultLang()) {
            return AppConfig.getInstance().getStringValue("lang").trim();
        }
        // The system's own configuration: an activity's context may already carry the override.
        return Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
    }

    /** "" before the first run recorded one. */
    public String getLastLang() {
        return AppConfig.getInstance().getStringValue("lastlang");
    }

    public void setLastLang(String lang) {
        AppConfig.getInstance().setValue("lastlang", lang);
    }
}
