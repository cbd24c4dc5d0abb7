/*
 * Saves an uncaught exception's stack trace to a file, then passes the exception on to the default
 * handler that was set before this one, or kills the process if there was none. Logger.initRemote
 * installs it, and on its next run sends that file remotely and deletes it.
 */
package com.belsaro.android.lib.log;

import android.os.Process;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

class LoggerExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler mDefaultUEH;
    private String mExceptionFilePath;

    public LoggerExceptionHandler(String filePath) {
        mExceptionFilePath = filePath;
        // Read when the handler is built, so it must be built before it is installed as the
        // default, as initRemote does; otherwise it would call itself.
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Write stacktrace into the string
        final StringWriter result = new StringWriter();
        e.printStackTrace(new PrintWriter(result));

        // Save message to file
        try {
            // Overwrites any earlier file. A failed write is ignored so the step below still runs.
            FileUtils.writeStringToFile(new File(mExceptionFilePath), result.toString(), StandardCharsets.UTF_8);
        } catch (Exception ex) { /* Nothing to do here */ }

        // Default uncaught exception handler
        if (mDefaultUEH != null) {
            mDefaultUEH.uncaughtException(t, e);
        }
        else {
            Process.killProcess(Process.myPid());
        }
    }
}
