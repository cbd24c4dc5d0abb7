package com.belsaro.mdc.android.gui.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.FileNameUtils;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Helpers for what a file or photo picker hands back: a content URI, read through the content
 * resolver.
 */
public class FilePickerHelper {
	public static final String TAG = "FILE_PICKER_HELPER";

	/** Folder under the cache folder where picked files are copied */
	private static final String TEMP_FOLDER_NAME = "picked";

	private FilePickerHelper() {
	}

	/**
	 * Turns the content types a caller asks for into MIME types for Intent.EXTRA_MIME_TYPES. A
	 * MIME type ("application/pdf", "image/*") is kept, "PHOTO" and "VIDEO" stand for any image and
	 * any video, anything else is read as a file extension ("pdf", ".docx"). Types that match
	 * nothing are dropped; when none is left, or none was given, every type is allowed.
	 */
	public static String[] getConvertedContentTypesToMime(String[] types) {
		LinkedHashSet<String> mimeTypes = new LinkedHashSet<>();
		if (types != null) {
			for (String type : types) {
				String value = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
				String mimeType = null;
				if (value.contains("/")) {
					mimeType = value;
				} else if (value.equals("photo")) {
					mimeType = "image/*";
				} else if (value.equals("video")) {
					mimeType = "video/*";
				} else if (!value.isEmpty()) {
					mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(value.substring(value.lastIndexOf('.') + 1));
				}
				if (mimeType != null) {
					mimeTypes.add(mimeType);
				} else {
					Logger.w(TAG, "getConvertedContentTypesToMime unknown type '{}'", type);
				}
			}
		}
		if (mimeTypes.isEmpty()) {
			mimeTypes.add("*/*");
		}
		return mimeTypes.toArray(new String[0]);
	}

	/**
	 * Decodes the image at uri and turns it upright as its EXIF orientation says (camera apps save
	 * the sensor's orientation and only tag the rotation). Null when the uri is null or holds no
	 * image.
	 */
	public static Bitmap getOrientedBitmap(Context context, Uri uri) throws IOException {
		if (uri == null) {
			return null;
		}
		ContentResolver resolver = context.getContentResolver();
		Bitmap bitmap;
		try (InputStream in = resolver.openInputStream(uri)) {
			bitmap = BitmapFactory.decodeStream(in);
		}
		if (bitmap == null) {
			return null;
		}

		int orientation = ExifInterface.ORIENTATION_NORMAL;
		try (InputStream in = resolver.openInputStream(uri)) {
			orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException ex) {
			// Not a format with EXIF data (a PNG, for instance): it is shown as stored
			Logger.d(TAG, "getOrientedBitmap no EXIF data: {}", ex.getMessage());
		}

		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.postScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.postRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.postRotate(270);
				matrix.postScale(-1, 1);
				break;
			default:
				return bitmap;
		}
		Bitmap oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (oriented != bitmap) {
			bitmap.recycle();
		}
		return oriented;
	}

	/**
	 * Copies what uri points to into a file in the app's cache folder and returns it, so the
	 * caller may move it where it likes without touching the picked original. The copy has the
	 * picked file's name (callers label the resource with it), with the extension of its MIME type
	 * when the name has none.
	 */
	public static File getTempFile(Context context, Uri uri) throws IOException {
		ContentResolver resolver = context.getContentResolver();

		String displayName = FileNameUtils.getName(getDisplayName(resolver, uri));
		String extension = FileNameUtils.getExtension(displayName);
		if (extension.isEmpty()) {
			String mimeType = resolver.getType(uri);
			String fromMime = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			extension = fromMime == null ? "" : fromMime;
		}
		// Only letters and digits are kept: the name comes from another app
		extension = extension.replaceAll("[^A-Za-z0-9]", "");

		File folder = new File(context.getCacheDir(), TEMP_FOLDER_NAME);
		FileUtils.forceMkdir(folder);
		// Only letters, digits and a few signs are kept, no leading dots: the name comes from another app
		String baseName = FileNameUtils.getBaseName(displayName).replaceAll("[^\\w .()-]|^\\.+", "_");
		File tempFile = new File(folder, (baseName.isEmpty() ? "pick" : baseName) + (extension.isEmpty() ? "" : "." + extension));
		try (InputStream in = resolver.openInputStream(uri)) {
			if (in == null) {
				throw new FileNotFoundException("No content at " + uri);
			}
			FileUtils.copyInputStreamToFile(in, tempFile);
		} catch (IOException | RuntimeException ex) {
			FileUtils.deleteQuietly(tempFile);
			throw ex;
		}
		return tempFile;
	}

	// The name the providing app shows for uri, or the last segment of the uri
	private static String getDisplayName(ContentResolver resolver, Uri uri) {
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
					return cursor.getString(0);
				}
			} catch (RuntimeException ex) {
				Logger.w(TAG, "getDisplayName query failed: {}", ex.getMessage());
			}
		}
		String lastSegment = uri.getLastPathSegment();
		return lastSegment == null ? "" : lastSegment;
	}
}
