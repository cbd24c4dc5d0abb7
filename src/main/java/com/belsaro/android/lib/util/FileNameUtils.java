package com.belsaro.android.lib.util;

import org.apache.commons.io.FilenameUtils;

/**
 * File-name and path text helpers. The plain path rules are those of commons-io's FilenameUtils;
 * this class adds the URI scheme and leading separator handling the resource code needs.
 */
public class FileNameUtils {

    private FileNameUtils() {
    }

    /** "a/b/c.txt" gives "c". */
    public static String getBaseName(String path) {
        return FilenameUtils.getBaseName(path);
    }

    /** "a/b/c.txt" gives "txt"; "" when there is none. */
    public static String getExtension(String path) {
        return FilenameUtils.getExtension(path);
    }

    /** "a/b/c.txt" gives "c.txt". */
    public static String getName(String path) {
        return FilenameUtils.getName(path);
    }

    /** The folder part without the leading root: "/a/b/c.txt" gives "a/b/", "/c.txt" gives "". */
    public static String getPath(String path) {
        return FilenameUtils.getPath(path);
    }

    /** True if the extension of path is one of extensions (case-sensitive). */
    public static boolean isExtension(String path, String[] extensions) {
        return FilenameUtils.isExtension(path, extensions);
    }

    /** Removes "." and ".." steps and double separators; null when ".." would climb above the root. */
    public static String normalize(String path) {
        return FilenameUtils.normalize(path);
    }

    /** "file:///data/x.png" gives "/data/x.png"; a text without "://" is returned as it is. */
    public static String removeProtocol(String uri) {
        int index = uri.indexOf("://");
        return index < 0 ? uri : uri.substring(index + 3);
    }

    /** name with one leading "/", added when missing. */
    public static String startWithSeparator(String name) {
        return name.startsWith("/") ? name : "/" + name;
    }
}
