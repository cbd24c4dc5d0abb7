/*
 * Checks that NumberUtils parses decimal text after trimming it. For null, empty, fractional or
 * non-numeric input it returns the default, which is 0 unless one is passed.
 */
package com.belsaro.android.lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberUtilsTest {

    @Test
    public void parsesTrimmedNumbersAndFallsBackOnAnythingElse() {
        assertEquals(10353, NumberUtils.toInt("10353\n"));
        assertEquals(0, NumberUtils.toInt(null));
        assertEquals(1, NumberUtils.toInt("", 1));
        assertEquals(1, NumberUtils.toInt("1.5", 1));
        // The value is above the int range, so it shows toLong reads a full long.
        assertEquals(1700000000000L, NumberUtils.toLong(" 1700000000000 "));
        assertEquals(0L, NumberUtils.toLong("x"));
    }
}
