package com.belsaro.android.lib.util;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileZipUtils {

    private FileZipUtils() {
    }

    /**
     * Extracts every entry of the zip file into destFolder, keeping the entries' relative paths
     * and creating the folders they need. Existing files are overwritten.
     */
    public static void unzip(String zipFilePath, String destFolder) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destFolder, entry.getName());
                if (entry.isDirectory()) {
                    FileUtils.forceMkdir(target);
                } else {
                    // copyToFile leaves the stream open and reads to the end of this entry only.
                    FileUtils.copyToFile(zip, target);
                }
            }
        }
    }
}
