/*
 * Copies an asset folder with AssetsUtil into a JUnit temporary folder and compares the result
 * with what the Context's AssetManager reports. The first test checks that the copied names match
 * the asset listing and that one file's bytes are identical. The second test checks that a name
 * filter narrows the copy and that copyFile on a missing asset creates nothing. The @Rule gives
 * each test a fresh, empty folder.
 */
package com.belsaro.mdc.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

/**
 * These copy the framework's own assets ("images", 4 files in Robolectric's SDK 35 runtime),
 * which every Context's AssetManager lists beside the app's.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetsUtilTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void copyMirrorsTheAssetFolderWithItsBytes() throws Exception {
        File dest = mTmp.getRoot();
        // The folder is recreated under dest with its own name, which is why the files are looked
        // up in dest/images.
        new AssetsUtil(mContext).copy("images", dest.getAbsolutePath());

        String[] names = new File(dest, "images").list();
        // File.list has no set order, so it is sorted; the AssetManager listing is compared as
        // returned, so the test relies on it being in name order.
        Arrays.sort(names);
        assertArrayEquals(mContext.getAssets().list("images"), names);
        try (InputStream in = mContext.getAssets().open("images/clock_font.png")) {
            assertArrayEquals(IOUtils.toByteArray(in), FileUtils.readFileToByteArray(new File(dest, "images/clock_font.png")));
        }
    }

    @Test
    public void filterKeepsOnlyMatchingFilesAndMissingAssetsCopyNothing() throws Exception {
        File dest = mTmp.getRoot();
        AssetsUtil assetsUtil = new AssetsUtil(mContext);
        assetsUtil.acceptFileFilter("font");
        assetsUtil.copy("images", dest.getAbsolutePath());
        String[] names = new File(dest, "images").list();
        Arrays.sort(names);
        // With the "font" filter only the two image names containing that word are copied.
        assertArrayEquals(new String[]{"clock_font.png", "progress_font.png"}, names);

        new AssetsUtil(mContext).copyFile("no_such_font.txt", dest.getAbsolutePath());
        assertFalse(new File(dest, "no_such_font.txt").exists());
        // The root still holds only the images folder from the filtered copy, confirming the
        // failed copyFile left nothing behind.
        assertEquals(1, dest.list().length);
    }
}
