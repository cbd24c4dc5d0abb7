/*
 * Checks that LocalizationHelper.applyLanguageContext returns a context whose resources use the
 * forced language, and that it also changes the JVM default Locale. A blank or null language
 * leaves the base context untouched. Because the default Locale is process-wide, restoreLocale
 * puts back the value captured when the test instance was created.
 */
package com.belsaro.mdc.android.gui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalizationHelperTest {

    /**
     * Captured at construction, before the test body changes the default.
     */
    private final Locale mDefault = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mDefault);
    }

    @Test
    public void theForcedLanguageReachesResourcesAndFormatting() {
        Context base = RuntimeEnvironment.getApplication();

        Context italian = LocalizationHelper.applyLanguageContext(base, "it");
        assertEquals("it", italian.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("it", Locale.getDefault().getLanguage());

        // A region given the Java way is read as a language tag
        Context swiss = LocalizationHelper.applyLanguageContext(base, "de_CH");
        // "de_CH" must give language de with region CH, not a language literally named "de_CH".
        assertEquals(new Locale("de", "CH"), swiss.getResources().getConfiguration().getLocales().get(0));

        // A blank or null language returns the very same context instance, with no wrapping.
        assertSame(base, LocalizationHelper.applyLanguageContext(base, " "));
        assertSame(base, LocalizationHelper.applyLanguageContext(base, null));
    }
}
