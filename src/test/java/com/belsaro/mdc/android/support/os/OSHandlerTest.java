/*
 * Drives OSHandler on Robolectric's paused main looper, where shadow idle calls advance virtual
 * time and run whatever is due, so the tests decide exactly when posted work runs. Covers a
 * delayed runnable, messages with and without an object, and a handler made on a thread with no
 * looper, which is expected to use the main looper.
 */
package com.belsaro.mdc.android.support.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OSHandlerTest {

    private final List<Object> mEvents = new ArrayList<>();

    @Test
    public void runnableRunsOnlyAfterItsDelay() {
        new OSHandler(() -> mEvents.add("ran")).postDelayed(300);

        // 299 ms leaves the runnable 1 ms short; the next idleFor reaches exactly 300 ms, so it
        // runs at its delay and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(299));
        assertTrue(mEvents.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("ran"), mEvents);
    }

    @Test
    public void messagesReachHandleMessage() {
        OSHandler handler = new OSHandler() {
            @Override
            public void handleMessage(Message msg) {
                // sendEmptyMessage leaves obj null, which is recorded as "empty".
                mEvents.add(msg.obj == null ? "empty" : msg.obj);
            }
        };
        handler.sendEmptyMessage();
        handler.sendMessage(handler.obtainMessage("mail text"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("empty", "mail text"), mEvents);
    }

    @Test
    public void handlerMadeOnAThreadWithoutLooperPostsToTheMainThread() throws Exception {
        OSHandler[] made = new OSHandler[1];
        // A plain Thread has no Looper prepared, which is the case under test; join makes made[0]
        // visible to the test thread.
        Thread worker = new Thread(() -> made[0] = new OSHandler());
        worker.start();
        worker.join();

        assertEquals(Looper.getMainLooper(), made[0].getLooper());
    }
}
