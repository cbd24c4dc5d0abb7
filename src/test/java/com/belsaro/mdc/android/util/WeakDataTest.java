/*
 * Checks that WeakData returns null before any set and that a later set replaces the earlier
 * value.
 */
package com.belsaro.mdc.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WeakDataTest {

    @Test
    public void holdsTheLastValueSet() {
        WeakData<String> data = new WeakData<>();
        assertNull(data.get());
        data.set("a");
        data.set("b");
        assertEquals("b", data.get());
    }
}
