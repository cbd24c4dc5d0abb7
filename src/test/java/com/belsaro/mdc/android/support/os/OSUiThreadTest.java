/*
 * Checks OSUiThread.run in three cases. Called on the main thread, the task runs before run
 * returns. Called from another thread, it waits on the main looper until the looper is idled.
 * Called with a delay, it runs only once the looper's clock has advanced by that many
 * milliseconds.
 */
package com.belsaro.mdc.android.support.os;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OSUiThreadTest {

    private final List<Object> mEvents = new ArrayList<>();

    @Test
    public void uiThreadRunsAtOnceOnTheMainThreadAndLaterFromOthers() throws Exception {
        OSUiThread.run(() -> mEvents.add("main"));
        assertEquals(List.of("main"), mEvents);

        Thread worker = new Thread(() -> OSUiThread.run(() -> mEvents.add("posted")));
        worker.start();
        worker.join();
        // join guarantees the worker's call has returned, yet the list still holds one entry
        // because the posted task waits for the looper.
        assertEquals(1, mEvents.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("main", "posted"), mEvents);

        OSUiThread.run(() -> mEvents.add("delayed"), 5000);
        // 4999 ms is one short of the 5000 ms delay, so the task must not have run; the next 1 ms
        // reaches it exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(2, mEvents.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("delayed", mEvents.get(2));
    }
}
