package com.belsaro.android.lib.util;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class FolderUtils {

    private FolderUtils() {
    }

    /**
     * Deletes folder with all its content, or a plain file. Whatever cannot be deleted is left and
     * nothing is thrown: callers use it to clear data, where a leftover must not stop them.
     */
    public static void deleteRecursively(File folder) {
        FileUtils.deleteQuietly(folder);
    }
}
