/*
 * Exercises the static FilePickerHelper helpers. One maps loose content-type names to MIME types,
 * one copies a content Uri into the cache, and one decodes a photo upright from its EXIF
 * orientation. The copy and photo tests write real files under filesDir/resources/tmp. They pass
 * them to the helper only as FileProvider content Uris from cameraFile, so the helper must read
 * through the Uri and not a path.
 */
package com.belsaro.mdc.android.gui.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.belsaro.mdc.android.app.TestBackend;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FilePickerHelperTest {

    /**
     * Authority under which cameraFile builds every content Uri in these tests.
     */
    private static final String AUTHORITY = "com.belsaro.mdc.android.gui.tignale.provider";

    private final Context mContext = RuntimeEnvironment.getApplication();

    // A file where the camera writes its photo, handed out as the app's FileProvider does
    private Uri cameraFile(String name) throws Exception {
        // The folder must exist because the tests write their file into it afterwards. The Uri is
        // built before that file exists.
        File folder = new File(mContext.getFilesDir(), "resources/tmp");
        FileUtils.forceMkdir(folder);
        // Called before getUriForFile, which can only turn a path into a Uri when it falls under a
        // known root.
        TestBackend.fileProviderRoots(mContext.getFilesDir());
        return FileProvider.getUriForFile(mContext, AUTHORITY, new File(folder, name));
    }

    @Test
    public void contentTypesBecomeMimeTypes() {
        assertArrayEquals(new String[]{"application/pdf", "image/*", "video/*", "text/plain", "image/png"},
                FilePickerHelper.getConvertedContentTypesToMime(new String[]{"application/PDF", "PHOTO", "video", "txt", "image/*", "nosuchtype", ".png"}));
        assertArrayEquals(new String[]{"*/*"}, FilePickerHelper.getConvertedContentTypesToMime(new String[]{"nosuchtype"}));
        assertArrayEquals(new String[]{"*/*"}, FilePickerHelper.getConvertedContentTypesToMime(new String[0]));
        assertArrayEquals(new String[]{"*/*"}, FilePickerHelper.getConvertedContentTypesToMime(null));
    }

    @Test
    public void aPickedFileIsCopiedToTheCacheWithItsExtension() throws Exception {
        // The name has two dots, and the copy's name only has to end in the last extension,
        // ".pdf".
        Uri uri = cameraFile("report.final.pdf");
        File original = new File(mContext.getFilesDir(), "resources/tmp/report.final.pdf");
        FileUtils.writeStringToFile(original, "%PDF-1.4", StandardCharsets.UTF_8);

        File copy = FilePickerHelper.getTempFile(mContext, uri);

        assertTrue(copy.getName().endsWith(".pdf"));
        // The copy must sit in cacheDir/picked with the same content. The original must stay in
        // place, and the two must be different files.
        assertEquals(new File(mContext.getCacheDir(), "picked"), copy.getParentFile());
        assertEquals("%PDF-1.4", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));
        assertTrue(original.exists());
        assertNotEquals(original.getCanonicalPath(), copy.getCanonicalPath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoIsTurnedAsItsExifSays() throws Exception {
        Uri uri = cameraFile("photo.jpg");
        File file = new File(mContext.getFilesDir(), "resources/tmp/photo.jpg");
        // A 40×20 landscape image tagged ROTATE_90 must come back turned to 20 wide and 40 high.
        Bitmap landscape = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        landscape.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            landscape.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Bitmap upright = FilePickerHelper.getOrientedBitmap(mContext, uri);
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());

        // A null Uri yields null rather than an exception.
        assertNull(FilePickerHelper.getOrientedBitmap(mContext, null));
    }
}
