/*
 * Stand-in for the Birch remote logger (com.gruffins.birch, published on JitPack only, not served
 * here), with the members the app calls. Instead of a remote service it keeps the lines that pass
 * the level in memory and delivers them by itself, as the SDK uploads them: every half second a
 * thread of its own appends them to files/birch/birch.log in the app's files folder, each with its
 * level and the identifier; flush() delivers them at once. Console echo goes to android.util.Log;
 * with remote off nothing is kept.
 */
package com.gruffins.birch;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Birch {

    private static final String TAG = "Birch";

    private static File sLogFile;
    private static String sIdentifier = "";
    private static Level sLevel = Level.ERROR;
    private static boolean sConsole = true;
    private static boolean sRemote = true;
    private static final List<String> sPending = new ArrayList<>();
    private static final long DELIVERY_PERIOD_MS = 500;
    private static ScheduledExecutorService sDelivery;

    private Birch() {
    }

    /** Starts the logger for an app; the key pair only has to be present. */
    public static synchronized void init(Context context, String apiKey, String publicKey) {
        if (apiKey == null || apiKey.trim().isEmpty() || publicKey == null) {
            throw new IllegalArgumentException("Birch needs an api key and a public key");
        }
        sLogFile = new File(new File(context.getFilesDir(), "birch"), "birch.log");
        if (sDelivery == null) {
            sDelivery = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "birch-delivery");
                thread.setDaemon(true);
                return thread;
            });
            sDelivery.scheduleWithFixedDelay(Birch::flush, DELIVERY_PERIOD_MS, DELIVERY_PERIOD_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** The file the kept lines are delivered to, or null before init. */
    public static synchronized File getLogFile() {
        return sLogFile;
    }

    public static synchronized void setConsole(boolean console) {
        sConsole = console;
    }

    public static synchronized void setRemote(boolean remote) {
        sRemote = remote;
    }

    public static synchronized void setLevel(Level level) {
        sLevel = level;
    }

    public static synchronized void setIdentifier(String identifier) {
        sIdentifier = identifier == null ? "" : identifier;
    }

    public static void d(String message) {
        log(Level.DEBUG, message);
    }

    public static void i(String message) {
        log(Level.INFO, message);
    }

    public static void w(String message) {
        log(Level.WARN, message);
    }

    public static void e(String message) {
        log(Level.ERROR, message);
    }

    private static synchronized void log(Level level, String message) {
        if (sLevel == Level.NONE || level.ordinal() < sLevel.ordinal()) {
            return;
        }
        if (sConsole) {
            Log.println(level == Level.ERROR ? Log.ERROR : level == Level.WARN ? Log.WARN : Log.DEBUG, TAG, message);
        }
        if (sRemote && sLogFile != null) {
            sPending.add(level + " [" + sIdentifier + "] " + message);
        }
    }

    /** Delivers the kept lines at once and forgets them. */
    public static synchronized void flush() {
        if (sLogFile == null || sPending.isEmpty()) {
            return;
        }
        sLogFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(sLogFile, true)) {
            for (String line : sPending) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
            sPending.clear();
        } catch (IOException e) {
            Log.e(TAG, "flush failed", e);
        }
    }
}
