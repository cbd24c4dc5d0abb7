package com.belsaro.mdc.android.gui.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Applies a language chosen in the app, instead of the device's, to a screen's context.
 */
public class LocalizationHelper {

	private LocalizationHelper() {
	}

	/**
	 * Returns a context whose resources use the given language (a tag such as "it" or "en-US"),
	 * and makes it the default locale so formatting follows it too. A blank language leaves the
	 * context as it is.
	 */
	public static Context applyLanguageContext(Context base, String language) {
		if (language == null || language.trim().isEmpty()) {
			return base;
		}
		Locale locale = Locale.forLanguageTag(language.trim().replace('_', '-'));
		Locale.setDefault(locale);

		Configuration configuration = new Configuration(base.getResources().getConfiguration());
		configuration.setLocale(locale);
		configuration.setLocales(new LocaleList(locale));
		return base.createConfigurationContext(configuration);
	}
}
