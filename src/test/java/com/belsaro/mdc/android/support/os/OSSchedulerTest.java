/*
 * Checks that OSScheduler calls its listener with an interval's id on each pass. CURRENT intervals
 * tick on the test thread, which runs the main looper, and NEW intervals tick on some other
 * thread. After stop, no further pass runs. The listener writes each id and its thread into two
 * lists that the test reads side by side by index, while waitForTicks polls those lists and idles
 * the main looper so ticks queued there get delivered. The second test adds intervals while a long
 * pass is under way and checks that the ticks keep coming.
 */
package com.belsaro.mdc.android.support.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class OSSchedulerTest {

    /**
     * Copy-on-write lists, because the listener can add from the scheduler's threads while the
     * test thread counts and reads; entry i here is paired with entry i of mThreads.
     */
    private final List<String> mTicks = new CopyOnWriteArrayList<>();
    private final List<Thread> mThreads = new CopyOnWriteArrayList<>();

    /** Waits in real time (the scheduler thread sleeps for real) while running the main looper. */
    private void waitForTicks(String id, int count) throws InterruptedException {
        // A 5 s deadline bounds the polling; if the count is never reached the loop just ends and
        // the assertions that follow fail instead of the test hanging.
        long end = System.currentTimeMillis() + 5000;
        while (mTicks.stream().filter(id::equals).count() < count && System.currentTimeMillis() < end) {
            // Runs whatever is queued on the main looper, so ticks delivered through it are
            // counted before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void intervalsTickOnTheirThreadUntilStopped() throws Exception {
        OSScheduler scheduler = new OSScheduler(id -> {
            mTicks.add(id);
            mThreads.add(Thread.currentThread());
        });
        scheduler.addInterval("current", 1000, OSScheduler.EventThread.CURRENT);
        // A 60 s interval can only fire on the first pass within the few seconds this test runs,
        // so exactly one "new" tick is expected.
        scheduler.addInterval("new", 60_000, OSScheduler.EventThread.NEW);
        scheduler.start();

        // Both fire on the first pass; the 1 s interval fires again on the next pass.
        waitForTicks("new", 1);
        waitForTicks("current", 2);
        scheduler.stop();

        // Stopping right after the second "current" tick leaves no time for a third pass, so the
        // counts are exact: 2 current and 1 new.
        assertEquals(2, mTicks.stream().filter("current"::equals).count());
        assertEquals(1, mTicks.stream().filter("new"::equals).count());
        // Pairs each recorded id with the thread recorded at the same index: CURRENT ticks must be
        // on this thread and NEW ticks must not.
        for (int i = 0; i < mTicks.size(); i++) {
            if (mTicks.get(i).equals("current")) {
                assertEquals(Thread.currentThread(), mThreads.get(i));
            } else {
                assertNotSame(Thread.currentThread(), mThreads.get(i));
            }
        }

        // After stop no further pass runs.
        Thread.sleep(1500);
        // Sleeping past one 1 s period and then idling delivers anything still queued, so a total
        // that stays at 3 (2 + 1) shows nothing ticked after stop.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, mTicks.size());
    }

    @Test
    public void intervalsAddedWhileTheSchedulerRunsKeepItTicking() throws Exception {
        OSScheduler scheduler = new OSScheduler(id -> {
            if (id.equals("current")) mTicks.add(id);
        });
        // 20,000 slow intervals make a single pass long enough that the additions below overlap
        // it.
        for (int i = 0; i < 20_000; i++) scheduler.addInterval("old" + i, 60_000, OSScheduler.EventThread.CURRENT);
        scheduler.addInterval("current", 1000, OSScheduler.EventThread.CURRENT);
        scheduler.start();
        // Added from this thread while the scheduler walks the intervals
        for (int i = 0; i < 1000; i++) {
            scheduler.addInterval("new" + i, 60_000, OSScheduler.EventThread.CURRENT);
            Thread.sleep(1);
        }
        // Four "current" ticks, about 1 s apart, show passes go on after concurrent additions; the
        // listener drops every other id, so mTicks holds only these.
        waitForTicks("current", 4);
        scheduler.stop();
        assertEquals(4, mTicks.size());
    }
}
