package com.belsaro.android.lib.log;

import android.content.Context;
import android.util.Log;

import com.gruffins.birch.Birch;
import com.gruffins.birch.Level;
import com.belsaro.android.lib.util.StringUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Wrapper for Android Logging
 */
public class Logger {

    /**
     * Disable remote logging
     */
    public static final int REMOTE_LOG_DISABLED = 0;
    /**
     * Debug remote logging (SEVERE, WARN, INFO, DEBUG)
     */
    public static final int REMOTE_LOG_DEBUG = 1;
    /**
     * Warning remote logging (SEVERE, WARN)
     */
    public static final int REMOTE_LOG_WARNING = 2;
    /**
     * Error remote logging (SEVERE)
     */
    public static final int REMOTE_LOG_ERROR = 3;

    /**
     * Static switches shared by every call. Local Android logging is on by default; remote logging
     * stays off until initRemote succeeds.
     */
    private static boolean mLocalLogEnabled = true;
    private static boolean mRemoteLogEnabled = false;

    private Logger() {
    }

    /**
     * Init the remote log system
     */
    public static void initRemote(Context context, int logLevel, boolean enableUncaughtExceptionHandler, String token, String identifier) {

        // Remote logging is set up only when both token and identifier are non-blank after
        // trimming. Otherwise this call changes nothing.
        String trimmedToken = StringUtils.trim(token);
        String trimmedIdentifier = StringUtils.trim(identifier);

        if (!trimmedToken.isEmpty() && !trimmedIdentifier.isEmpty()) {

            // Initialize birch
            Birch.init(context, token, identifier);

            setRemoteLevel(logLevel);
            // Local output is written through android.util.Log by this class, so Birch's own
            // console echo is turned off to avoid printing each line twice.
            Birch.setConsole(false);
            Birch.setRemote(true);

            // --------------------- --------------------- --------------------- --------------------- --------------------- --------------------- --------------------- --------------------- ---------------------
            // If enabled, set the uncaught exception handler
            // --------------------- --------------------- --------------------- --------------------- --------------------- --------------------- --------------------- --------------------- ---------------------
            if (enableUncaughtExceptionHandler) {
                // Take a File to save uncaught exception message
                File file = new File(context.getCacheDir(), "exception");

                // --------------------- --------------------- --------------------- --------------------- ---------------------
                // Send to remote any saved uncaught exception message and then delete the file
                // --------------------- --------------------- --------------------- --------------------- ---------------------
                try {
                    // A crash report left by LoggerExceptionHandler in an earlier run is read
                    // before the new handler is installed. If the file does not exist, the read
                    // throws and the catch skips this step.
                    String msg = StringUtils.trim(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
                    // The file is deleted before sending, so a report that fails to send is
                    // dropped rather than resent on every start.
                    FileUtils.deleteQuietly(file);
                    if (!msg.isEmpty()) {
                        Birch.e(msg);
                        // Flushed at once so the recovered report goes out without waiting for
                        // later entries.
                        Birch.flush();
                    }
                } catch (Exception ex) { /* Nothing to do here */ }

                // --------------------- --------------------- --------------------- --------------------- ---------------------
                // Set uncaught exception handler
                // --------------------- --------------------- --------------------- --------------------- ---------------------
                Thread.setDefaultUncaughtExceptionHandler(new LoggerExceptionHandler(file.getAbsolutePath()));
            }

            mRemoteLogEnabled = true;
        }
    }

    /**
     * Change the remote logging level
     * @param level Can be Logger.REMOTE_LOG_ERROR, Logger.REMOTE_LOG_WARNING, Logger.REMOTE_LOG_DEBUG
     */
    public static void setRemoteLevel(int level) {
        // Zero or negative disables remote output in Birch. The flag keeps what initRemote set, so a
        // later positive level (the next sync) turns remote output back on.
        if (level <= REMOTE_LOG_DISABLED) {
            Birch.setLevel(Level.NONE);
        } else {

            try {
                // Any positive value other than the three constants falls through the switch and
                // keeps this ERROR level. Exceptions thrown by Birch here are swallowed.
                Birch.setLevel(Level.ERROR);
                switch (level) {
                    case REMOTE_LOG_DEBUG:
                        Birch.setLevel(Level.DEBUG);
                        break;
                    case REMOTE_LOG_WARNING:
                        Birch.setLevel(Level.WARN);
                        break;
                    case REMOTE_LOG_ERROR:
                        Birch.setLevel(Level.ERROR);
                        break;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Set the remote log identifier
     * @param identifier Unique identifier
     */
    public static void setRemoteIdentifier(String identifier) {
        // Any exception from Birch is ignored. The identifier is passed untrimmed.
        try{
            Birch.setIdentifier(identifier);
        }catch(Exception ignore){}
    }

    /**
     * Set a prefix for the log tag.
     * This prefix is added into the Log Messages.
     * @param value The prefix
     */
    public static void setTagPrefix(String value) {
        // Spaces become underscores and the text is upper-cased: "my app" gives "MY_APP".
        MessageFormatter.setTagPrefix(StringUtils.replace(value, " ", "_").toUpperCase());
    }

    /**
     * Append a prefix to the log tag.
     * This prefix is added into the Log Messages.
     * This method allows to add more than one prefix.
     * @param value The prefix
     */
    public static void appendTagPrefix(String value) {
        value = StringUtils.replace(value, " ", "_").toUpperCase();
        // Joined with an underscore: prefix "MY_APP" plus "net io" gives "MY_APP_NET_IO".
        MessageFormatter.setTagPrefix(MessageFormatter.getTagPrefix() + "_" + value);
    }

    /**
     * Enable print formatting on Log Message
     */
    public static void enablePrettyPrint() {
        MessageFormatter.setPrettyPrint(true);
    }

    /**
     * Disable print formatting on Log Message
     */
    public static void disablePrettyPrint() {
        MessageFormatter.setPrettyPrint(false);
    }

    /**
     * Enable packages names on Log Message
     */
    public static void enablePrintPackageName() {
        MessageFormatter.setPrintPackageName(true);
    }

    /**
     * Disable packages names on Log Message
     */
    public static void disablePrintPackageName() {
        MessageFormatter.setPrintPackageName(false);
    }

    /**
     * Enable source file name and line on Log Message
     */
    public static void enablePrintSourceFileName() {
        MessageFormatter.setPrintSourceFileName(true);
    }

    /**
     * Disable source file name and line on Log Message
     */
    public static void disablePrintSourceFileName() {
        MessageFormatter.setPrintSourceFileName(false);
    }

    /**
     * Enable Android Log (ON DEFAULT = TRUE)
     */
    public static void enableLocalLog() {
        mLocalLogEnabled = true;
    }

    /**
     * Disable Android Log (ON DEFAULT = TRUE)
     */
    public static void disableLocalLog() {
        mLocalLogEnabled = false;
    }
    // ---------------------------------------------------------------------------------------------
    // Log.d
    // ---------------------------------------------------------------------------------------------

    /**
     * Log.d
     * @param msg The message you would like logged
     */
    public static void d(String msg) {
        d("", false, false, msg, null);
    }

    /**
     * Log.d
     * @param msg The message you would like logged.
     * @param args Argument referenced by the format specifiers in the format string (where % is).
     */
    public static void d(String msg, Object ... args) {
        d("", false, false, msg, args);
    }

    /**
     * Log.d
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void d(String tag, String msg) {
        d(tag, false, false, msg, null);
    }

    /**
     * Log.d
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param args Argument referenced by the format specifiers in the format string (where % is).
     */
    public static void d(String tag, String msg, Object ... args) {
        d(tag, false, false, msg, args);
    }


    /**
     * Log.d
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param args Argument referenced by the format specifiers in the format string (where % is).
     */
    public static void d(String tag, boolean printCallerInfo, String msg, Object ... args) {
        d(tag, printCallerInfo, false, msg, args);
    }

    /**
     * Log.d
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param args Argument referenced by the format specifiers in the format string (where % is).
     */
    private static void d(String tag, boolean printCallerInfo, boolean forceRemoteLog, String msg, Object ... args) {
        // Tag and message are formatted once, and the same text goes to both Android and remote
        // outputs.
        tag = MessageFormatter.getFormattedTag(tag);
        msg = MessageFormatter.getFormattedMessage(printCallerInfo, msg, args);
        if(mLocalLogEnabled){
            Log.d(tag, msg);
        }
        // forceRemoteLog sends the line remotely even while remote logging is off in this class.
        if(mRemoteLogEnabled || forceRemoteLog){
            logRemoteDebug(tag, msg);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Log.w
    // ---------------------------------------------------------------------------------------------


    /**
     * Log.w
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param args Argument referenced by the format specifiers in the format string (where % is).
     */
    public static void w(String tag, String msg, Object ... args) {
        w(tag, false, msg, args);
    }

    /**
     * Log.w
     * @param tag Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param args Argument referenced by the format specifiers in the format string (where % is).
     */
    public static void w(String tag, boolean printCallerInfo, String msg, Object ... args) {
        tag = MessageFormatter.getFormattedTag(tag);
        msg = MessageFormatter.getFormattedMessage(printCallerInfo, msg, args);
        if(mLocalLogEnabled){
            Log.w(tag, msg);
        }
        if(mRemoteLogEnabled){
            logRemoteWarning(tag, msg);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Log.e
    // ---------------------------------------------------------------------------------------------

    /**
     * Log.e
     * @param throwable An exception to log
     */
    public static void  e(Throwable throwable) {
        // Empty tag and message, so only the throwable is reported.
        e("", throwable, false, "");
    }

    /**
     * Log.e
     * @param tag Used to identify the source of a log message
     * @param throwable An exception to log
     */
    public static void  e(String tag, Throwable throwable) {
        e(tag, throwable, false, "");
    }

    /**
     * Log.e
     * @param tag Used to identify the source of a log message
     * @param throwable An exception to log
     */
    public static void  e(String tag, Throwable throwable, boolean forceRemoteLog) {
        e(tag, throwable, forceRemoteLog, "");
    }

    /**
     * Log.e
     * @param tag Used to identify the source of a log message
     */
    public static void  e(String tag, boolean forceRemoteLog, String msg) {
        // The cast passes a null args array, not an array holding one null element.
        e(tag, null, forceRemoteLog, msg, (Object[]) null);
    }

    // ---------------------------------------------------------------------------------------------
    // Log.e
    // ---------------------------------------------------------------------------------------------

    /**
     * @param tag  Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param msg  The message you would like logged.
     * @param args Argument referenced by the format specifiers in the format string (where % is).
     */
    public static void e(String tag, String msg, Object ... args) {
        e(tag, null, false, msg, args);
    }

    /**
     * Log.e
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param throwable An exception to log. May be null.
     */
    public static void  e(String tag, Throwable throwable, String msg, Object ... args) {
        e(tag, throwable, false, msg, args);
    }

    /**
     * Log.e
     * @param tag       Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param throwable An exception to log. May be null.
     * @param msg       The message you would like logged. The remote log receives it unformatted.
     * @param args      Argument referenced by the format specifiers in the format string (where % is).
     */
    public static void  e(String tag, Throwable throwable, boolean forceRemoteLog, String msg, Object ... args) {
        tag = MessageFormatter.getFormattedTag(tag);
        // Caller info is never added to error lines. The formatted text goes only to Android
        // output. The remote log gets the raw msg, with no args applied.
        String formattedMsg = MessageFormatter.getFormattedMessage(false, msg, args);
        if(mLocalLogEnabled){
            if(throwable == null){
                Log.e(tag, formattedMsg);
            } else{
                Log.e(tag, formattedMsg, throwable);
            }
        }
        // forceRemoteLog sends the error remotely even while remote logging is off in this class.
        if(mRemoteLogEnabled || forceRemoteLog){
            logRemoteError(tag, msg, throwable);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // REMOTE LOG DEBUG
    // ---------------------------------------------------------------------------------------------

    /**
     * Log to remote DEBUG
     */
    private static void logRemoteDebug(String tag, String msg) {
        try {
            // Remote entries have no separate tag, so the tag becomes the first line of the
            // message.
            msg = tag + "\n" + msg;
            Birch.d(msg);
        } catch (Exception e) {
            // Remote logging failures are printed to stderr and never reach the caller.
            e.printStackTrace();
        }
    }

    /**
     * Log to remote INFO
     */
    private static void logRemoteInfo(String tag, String msg) {
        try {
            msg = tag + "\n" + msg;
            Birch.i(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Log to remote WARN
     */
    private static void logRemoteWarning(String tag, String msg) {
        try {
            msg = tag + "\n" + msg;
            Birch.w(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Log to remote SEVERE
     */
    private static void logRemoteError(String tag, String msg, final Throwable e) {
        try {
            String s = "";
            // Blank messages are left out. With tag "NET", msg "timeout" and an exception, the
            // entry is the tag line, then "Message: timeout", then "Exception: " followed by the
            // stack trace. With neither message nor throwable, only the tag line is sent.
            if (!StringUtils.trim(msg).isEmpty()) {
                s += "Message: " + msg;
            }
            if(e != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                s += (s.isEmpty()? "" : "\n") + "Exception: " + sw;
            }
            s = tag + "\n" + s;
            Birch.e(s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method produces a String representation of the specified array. The difference between
     * this class and {@link String#valueOf(Object)} is that this method handles arrays of primitive type
     * and multi-dimensional arrays.
     *
     * @param obj the object to return the string representation for
     * @return a String representation of the specified object
     */
    private static String valueOf(Object obj) {
        // Primitive arrays are checked before Object[] because they are not Object[] instances.
        // short[], char[] and boolean[] are not matched and fall through to String.valueOf.
        if (obj == null) {
            return "null";
        }
        if (obj instanceof byte[]) {
            return Arrays.toString((byte[]) obj);
        }
        if (obj instanceof int[]) {
            return Arrays.toString((int[]) obj);
        }
        if (obj instanceof long[]) {
            return Arrays.toString((long[]) obj);
        }
        if (obj instanceof float[]) {
            return Arrays.toString((float[]) obj);
        }
        if (obj instanceof double[]) {
            return Arrays.toString((double[]) obj);
        }
        if (obj instanceof Object[]) {
            return Arrays.toString((Object[]) obj);
        }
        if (obj instanceof Map) {
            return stringMapValue((Map) obj);
        }
        return String.valueOf(obj);
    }

    /**
     * This method returns a formatted String representation of the specified map. The String
     * representation follows the general contract of {@link Map#toString()} but allows for
     * formatting elements of possible arrays.
     *
     * @param map the map to return the String representation for
     * @return a formatted String representation of the specified map
     */
    private static String stringMapValue(Map<?,?> map) {

        int i = 0;

        // Capacity is only a sizing hint of 8 chars per entry; the builder grows as needed.
        StringBuilder b = new StringBuilder(map.size() * 8);

        b.append("{");

        // Entries appear in the map's iteration order. A key "a" with int[]{1, 2} gives "{a:[1,
        // 2]}"; an empty map gives "{}".
        for (Map.Entry<?,?> entry : map.entrySet()) {
            if (i > 0) {
                b.append(", ");
            }
            b.append(entry.getKey());
            b.append(":");
            b.append(valueOf(entry.getValue()));
            i++;
        }

        b.append("}");

        return b.toString();
    }
}
