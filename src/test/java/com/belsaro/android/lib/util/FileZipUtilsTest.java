/*
 * Checks that FileZipUtils.unzip rebuilds a zip's folder tree under a destination folder. It must
 * create folders that have no entry of their own and fully replace a file that already exists.
 * FolderUtils.deleteRecursively then removes the tree and leaves the destination folder itself in
 * place.
 */
package com.belsaro.android.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipRestoresTheTreeAndOverwritesOldFiles() throws Exception {
        File zip = tmp.newFile("bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Only bundle/ gets a folder entry; bundle/assets/img gets none, so unzip has to
            // create parent folders itself.
            out.putNextEntry(new ZipEntry("bundle/"));
            out.putNextEntry(new ZipEntry("bundle/index.android.bundle"));
            out.write("js code".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("bundle/assets/img/logo.txt"));
            out.write("logo".getBytes(StandardCharsets.UTF_8));
        }
        File dest = tmp.newFolder("modules");
        File old = new File(dest, "bundle/index.android.bundle");
        // The old text is longer than the new one, so a leftover tail from the old file would fail
        // the equality check below.
        FileUtils.write(old, "old and longer content", StandardCharsets.UTF_8);

        FileZipUtils.unzip(zip.getAbsolutePath(), dest.getAbsolutePath());

        assertEquals("js code", FileUtils.readFileToString(old, StandardCharsets.UTF_8));
        assertEquals("logo", FileUtils.readFileToString(new File(dest, "bundle/assets/img/logo.txt"), StandardCharsets.UTF_8));

        // Deleting only bundle must leave modules in place, but empty.
        FolderUtils.deleteRecursively(new File(dest, "bundle"));
        assertTrue(dest.exists() && dest.list().length == 0);
    }
}
