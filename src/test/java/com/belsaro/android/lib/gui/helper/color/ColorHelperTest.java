/*
 * Checks ColorHelper's parsing, hex formatting, darkening and dark/light decision. An empty or
 * unparseable string falls back to the passed default, and isColorDark uses its own threshold
 * unless one is given.
 */
package com.belsaro.android.lib.gui.helper.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorHelperTest {

    @Test
    public void configuredColoursParseOrFallBack() {
        // Six hex digits give an opaque colour, so the alpha byte of the result is FF.
        assertEquals(0xFF1E88E5, ColorHelper.parseColor("#1E88E5", Color.BLACK));
        assertEquals(Color.BLACK, ColorHelper.parseColor("", Color.BLACK));
        assertEquals(Color.BLACK, ColorHelper.parseColor("blueish", Color.BLACK));
        // getHexColor leaves out the alpha byte and writes upper-case digits.
        assertEquals("#1E88E5", ColorHelper.getHexColor(0xFF1E88E5));
        // Darkening by 5 lowers each channel by 5 percent: 100 becomes 95, 200 becomes 190, and 0
        // stays 0.
        assertEquals(Color.rgb(95, 190, 0), ColorHelper.getDarkerColor(Color.rgb(100, 200, 0), 5));
    }

    @Test
    public void darknessFollowsTheThreshold() {
        assertTrue(ColorHelper.isColorDark(Color.BLACK));
        assertFalse(ColorHelper.isColorDark(Color.WHITE));
        // A mid grey (darkness 0.53) is dark at both thresholds; a light grey only at the lower one.
        assertTrue(ColorHelper.isColorDark(Color.rgb(120, 120, 120)));
        assertFalse(ColorHelper.isColorDark(Color.rgb(160, 160, 160)));
        assertTrue(ColorHelper.isColorDark(Color.rgb(160, 160, 160), 0.35));
    }
}
