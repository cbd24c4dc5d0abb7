/*
 * Checks PreventDblClick.canClick against the Robolectric system clock, which
 * ShadowSystemClock.advanceBy moves forward. Per key, the first call passes and later calls within
 * the interval are refused. The calls are static and remember a time for each key, so the keys
 * used in one test do not affect each other.
 */
package com.belsaro.mdc.android.gui.helper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PreventDblClickTest {

    @Test
    public void oneClickPerKeyPassesWithinTheInterval() {
        assertTrue(PreventDblClick.canClick("signin", 300));
        assertFalse(PreventDblClick.canClick("signin", 300));
        // Another button has its own clock
        assertTrue(PreventDblClick.canClick("guest", 300));

        // Here signin passed at t0, is refused at t0+200 and passes again at t0+300. Time counts
        // from the last accepted click, and exactly one interval is enough.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertFalse(PreventDblClick.canClick("signin", 300));
        // The refused click did not restart the interval
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertTrue(PreventDblClick.canClick("signin", 300));

        // Without an interval a second apart
        assertTrue(PreventDblClick.canClick("activation"));
        // The default interval is one second: 999 ms is refused and 1000 ms passes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(999));
        assertFalse(PreventDblClick.canClick("activation"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        assertTrue(PreventDblClick.canClick("activation"));
    }
}
