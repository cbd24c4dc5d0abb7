/*
 * Checks Logger's remote output, which Birch writes to a log file under the app's files dir, and
 * its output to the Android log. One test crashes a thread and expects the crash text saved in the
 * cache dir and the earlier default handler still called. It then expects the next initRemote to
 * send that file and delete it. Another test walks the remote levels and checks which lines reach
 * the Birch log. After each test the remote level and the default handler are reset, because both
 * are static state that outlives a test.
 */
package com.belsaro.android.lib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.gruffins.birch.Birch;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read when the test object is built, so restore can put back the handler the runner had.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Logger.setRemoteLevel(Logger.REMOTE_LOG_DISABLED);
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void aCrashIsSavedAndSentOnTheNextStart() throws Exception {
        AtomicReference<Throwable> previous = new AtomicReference<>();
        // Set before initRemote so that Logger finds it as the existing handler; the check on its
        // message shows the crash is passed on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
        Logger.initRemote(context, Logger.REMOTE_LOG_ERROR, true, "api-key", "public-key");

        Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
        crashing.start();
        // join waits until the thread has died and its handler has run, and only then is the file
        // read.
        crashing.join();
        File saved = new File(context.getCacheDir(), "exception");
        assertTrue(FileUtils.readFileToString(saved, StandardCharsets.UTF_8).startsWith("java.lang.IllegalStateException: boom"));
        assertEquals("boom", previous.get().getMessage());

        // A second start finds the saved file, sends its text as an ERROR line to Birch and
        // deletes it.
        Logger.initRemote(context, Logger.REMOTE_LOG_ERROR, true, "api-key", "public-key");
        assertFalse(saved.exists());
        // (?s) lets .* cross line breaks, so the stack trace after the first line still matches;
        // the brackets hold the remote identifier.
        assertTrue(birchLog().matches("(?s)ERROR \\[.*] java.lang.IllegalStateException: boom\n.*"));
    }

    @Test
    public void theRemoteLevelFiltersWhatReachesBirch() throws Exception {
        Logger.initRemote(context, Logger.REMOTE_LOG_DEBUG, false, "api-key", "public-key");
        Logger.setRemoteIdentifier("server-user");
        // Level 0 first: a later positive level (as after the next sync) must turn remote output back on.
        String[] expected = {"", "d1 w1 e1", "w2 e2", "e3"};
        // At each level from disabled to error, one d, one w and one e line carrying that level's
        // number are sent. expected[level] lists the lines that level lets through: debug passes
        // all three, warning drops d, and error keeps only e.
        for (int level = Logger.REMOTE_LOG_DISABLED; level <= Logger.REMOTE_LOG_ERROR; level++) {
            Logger.setRemoteLevel(level);
            Logger.d("TAG", "d{}", level);
            Logger.w("TAG", "w{}", level);
            Logger.e("TAG", "e" + level);
        }
        // Makes Birch write out its buffered lines before the file is read.
        Birch.flush();
        String log = birchLog();
        for (int level = 0; level <= 3; level++) {
            for (String kind : new String[] {"d", "w", "e"}) {
                String line = kind + level;
                // The line name is the failure message, so a failing check names its line, e.g.
                // "w3".
                assertEquals(line, expected[level].contains(line), log.contains(line));
            }
        }
        // The first line kept is d1, logged at DEBUG with the identifier set earlier.
        assertTrue(log.startsWith("DEBUG [server-user] "));
    }

    @Test
    public void warningsReachTheAndroidLogAtWarningPriority() {
        Logger.w("TAG", "careful");
        // Under Robolectric, ShadowLog captures Log calls; the check wants a WARN entry that holds
        // the text.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(item -> item.type == Log.WARN && item.msg.contains("careful")));
    }

    private String birchLog() throws Exception {
        return FileUtils.readFileToString(new File(context.getFilesDir(), "birch/birch.log"), StandardCharsets.UTF_8);
    }
}
