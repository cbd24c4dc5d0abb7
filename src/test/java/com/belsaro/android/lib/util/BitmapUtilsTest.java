/*
 * Checks BitmapUtils scaling, resizing, rotating, rounding and saving on solid-red bitmaps of
 * known size. The checks cover only sizes, object identity and file type, never pixels. Most
 * expected sizes follow from keeping the aspect ratio under the tighter of the two bounds.
 */
package com.belsaro.android.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    /**
     * Every test bitmap is a solid ARGB_8888 fill, so only its size varies between cases.
     */
    private static Bitmap bitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    /**
     * A JPEG file starts with the bytes FF D8; only these first two bytes are checked.
     */
    private static boolean isJpeg(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8;
    }

    @Test
    public void scalesCropToTheTargetAndFitKeepingTheRatio() {
        // CROP returns exactly the target size, 100x100, even from a 4:3 source.
        Bitmap crop = BitmapUtils.createScaledBitmap(bitmap(400, 300), 100, 100, BitmapUtils.SCALING_CROP);
        assertEquals(100, crop.getWidth());
        assertEquals(100, crop.getHeight());
        // FIT keeps 4:3 inside 200x200: the width limits with factor 0.5, which gives 200x150.
        Bitmap fit = BitmapUtils.createScaledBitmap(bitmap(400, 300), 200, 200, BitmapUtils.SCALING_FIT);
        assertEquals(200, fit.getWidth());
        assertEquals(150, fit.getHeight());
    }

    @Test
    public void resizesAndRotatesWithinTheBounds() {
        // After a 90-degree turn the image is 300x400; fitting that into 80x60 is limited by the
        // height, factor 0.15, which gives 45x60.
        Bitmap rotated = BitmapUtils.resizeBitmap(bitmap(400, 300), 80, 60, 90);
        assertEquals(45, rotated.getWidth());
        assertEquals(60, rotated.getHeight());
        // Factor 160/400 = 0.4 for width and 90/300 = 0.3 for height; the smaller one, 0.3, gives
        // 120x90.
        Bitmap wide = BitmapUtils.resizeBitmap(bitmap(400, 300), 160, 90);
        assertEquals(120, wide.getWidth());
        assertEquals(90, wide.getHeight());
        Bitmap small = bitmap(40, 30);
        // A bitmap already inside the bounds comes back as the same object, not a copy.
        assertSame(small, BitmapUtils.resizeBitmap(small, 80, 60));
        // A 270-degree turn swaps the sides, so the new width is the old height, 300.
        assertEquals(300, BitmapUtils.rotateBmp(bitmap(400, 300), 270).getWidth());
        // On failure the input itself comes back; a drawn circle is a new bitmap of the same size.
        Bitmap square = bitmap(40, 30);
        Bitmap round = BitmapUtils.getRoundedBitmap(square);
        assertNotSame(square, round);
        assertEquals(40, round.getWidth());
    }

    @Test
    public void scaleBitmapFileRewritesTheImageAsScaledJpeg() throws Exception {
        // The file starts as PNG, so finding a JPEG header afterwards shows the file was rewritten
        // in a new format.
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(400, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 100x50 is not 4:3, so the expected size shows this path scales to the exact target
        // rather than fitting the ratio.
        assertTrue(BitmapUtils.scaleBitmapFile(file.getAbsolutePath(), 100, 50));
        assertTrue(isJpeg(file));
        Bitmap scaled = BitmapFactory.decodeFile(file.getAbsolutePath());
        assertEquals(100, scaled.getWidth());
        assertEquals(50, scaled.getHeight());
    }

    @Test
    public void savesJpegInTheCacheDir() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The parent of the returned path must be the cache dir itself, not a folder inside it.
        String path = BitmapUtils.saveCacheBitmapJpeg(context, bitmap(20, 10), "avatar.jpg");
        File file = new File(path);
        assertEquals(context.getCacheDir(), file.getParentFile());
        assertTrue(isJpeg(file));
    }
}
