package com.belsaro.android.lib.log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Formats Logger's tags and messages: a tag prefix joined with "_", "{}" placeholders filled in
 * order, optional caller information and, with pretty print on, JSON messages indented.
 */
class MessageFormatter {

    private static final String PLACEHOLDER = "{}";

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
        return tag.isEmpty() ? sTagPrefix : sTagPrefix + "_" + tag;
    }

    static String getFormattedMessage(boolean printCallerInfo, String msg, Object... args) {
        String text = fillPlaceholders(msg == null ? "" : msg, args);
        if (sPrettyPrint) {
            text = prettyPrint(text);
        }
        return printCallerInfo ? callerInfo() + " " + text : text;
    }

    /** Each "{}" takes the next argument; placeholders without an argument stay as written. */
    private static String fillPlaceholders(String msg, Object[] args) {
        if (args == null || args.length == 0) {
            return msg;
        }
        StringBuilder b = new StringBuilder(msg.length() + 16 * args.length);
        int from = 0;
        int argIndex = 0;
        int at;
        while (argIndex < args.length && (at = msg.indexOf(PLACEHOLDER, from)) >= 0) {
            b.append(msg, from, at).append(argToString(args[argIndex++]));
            from = at + PLACEHOLDER.length();
        }
        return b.append(msg.substring(from)).toString();
    }

    private static String argToString(Object arg) {
        if (arg != null && arg.getClass().isArray()) {
            String text = Arrays.deepToString(new Object[]{arg});
            return text.substring(1, text.length() - 1);
        }
        return String.valueOf(arg);
    }

    private static String prettyPrint(String text) {
        String trimmed = text.trim();
        try {
            if (trimmed.startsWith("{")) {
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
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            String className = frame.getClassName();
            if (className.equals(MessageFormatter.class.getName()) || className.equals(Logger.class.getName())) {
                continue;
            }
            if (!sPrintPackageName) {
                className = className.substring(className.lastIndexOf('.') + 1);
            }
            String info = className + "." + frame.getMethodName();
            if (sPrintSourceFileName) {
                info += "(" + frame.getFileName() + ":" + frame.getLineNumber() + ")";
            }
            return "[" + info + "]";
        }
        return "[]";
    }
}
