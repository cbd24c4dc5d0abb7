/*
 * Formatting settings are static and shared by every caller. getFormattedMessage fills the
 * placeholders first, then tries the JSON indentation on the filled text, and only then puts the
 * caller information in front. Because of that order, a message that starts with "{" once filled
 * is still seen as JSON, and the caller prefix never stops the parse.
 */
package com.belsaro.android.lib.log;

import com.belsaro.android.lib.util.StringFormatUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Formats Logger's tags and messages: a tag prefix joined with "_", "{}" placeholders filled in
 * order, optional caller information and, with pretty print on, JSON messages indented.
 */
class MessageFormatter {

    /**
     * An empty prefix means tags pass through unchanged. setTagPrefix turns null into "", so the
     * isEmpty check in getFormattedTag can never meet null.
     */
    private static String sTagPrefix = "";
    private static boolean sPrettyPrint = false;
    private static boolean sPrintPackageName = false;
    private static boolean sPrintSourceFileName = false;

    private MessageFormatter() {
    }

    static String getTagPrefix() {
        return sTagPrefix;
    }

    static void setTagPrefix(String prefix) {
        sTagPrefix = prefix == null ? "" : prefix;
    }

    static void setPrettyPrint(boolean value) {
        sPrettyPrint = value;
    }

    static void setPrintPackageName(boolean value) {
        sPrintPackageName = value;
    }

    static void setPrintSourceFileName(boolean value) {
        sPrintSourceFileName = value;
    }

    static String getFormattedTag(String tag) {
        tag = tag == null ? "" : tag;
        if (sTagPrefix.isEmpty()) {
            return tag;
        }
        // With prefix "App", tag "Net" gives "App_Net", and a null or empty tag gives just "App".
        return tag.isEmpty() ? sTagPrefix : sTagPrefix + "_" + tag;
    }

    static String getFormattedMessage(boolean printCallerInfo, String msg, Object... args) {
        String text = StringFormatUtils.format(msg, args);
        if (sPrettyPrint) {
            text = prettyPrint(text);
        }
        return printCallerInfo ? callerInfo() + " " + text : text;
    }

    private static String prettyPrint(String text) {
        String trimmed = text.trim();
        try {
            if (trimmed.startsWith("{")) {
                // toString(2) indents by two spaces. If the parse fails, the catch falls through
                // and the original text comes back, untrimmed.
                return new JSONObject(trimmed).toString(2);
            }
            if (trimmed.startsWith("[")) {
                return new JSONArray(trimmed).toString(2);
            }
        } catch (Exception notJson) {
            // Not JSON: printed as it is.
        }
        return text;
    }

    /** "[Class.method]" of the first frame outside the logging classes, with file and line when asked. */
    private static String callerInfo() {
        // The new Throwable's trace starts inside callerInfo itself. Frames of MessageFormatter
        // and Logger are skipped, so the first other frame is the code that made the logging call.
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String className = frame.getClassName();
            if (className.equals(MessageFormatter.class.getName()) || className.equals(Logger.class.getName())) {
                continue;
            }
            if (!sPrintPackageName) {
                // "com.x.Foo" becomes "Foo". A class with no package has lastIndexOf of -1, which
                // keeps the whole name.
                className = className.substring(className.lastIndexOf('.') + 1);
            }
            String info = className + "." + frame.getMethodName();
            if (sPrintSourceFileName) {
                info += "(" + frame.getFileName() + ":" + frame.getLineNumber() + ")";
            }
            return "[" + info + "]";
        }
        // This is reached only when every frame on the stack belongs to the two skipped classes.
        return "[]";
    }
}
