package com.belsaro.android.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;

import com.belsaro.android.lib.GulliverLib;
import com.belsaro.android.lib.log.Logger;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {

    private static final String TAG = "GLIB_BITMAP_UTILS";

    public static final int SCALING_CROP = 1;
    public static final int SCALING_FIT = 2;

    /**
     * Output is the target size in crop mode. In fit mode one side can be smaller, keeping the
     * source's aspect ratio.
     */
    public static Bitmap createScaledBitmap(Bitmap srcBitmap, int targetWidth, int targetHeight, int scalingMode) {

        // ------------------- ------------------- ------------------- ------------------- -------------------
        // Create destination bitmap
        // ------------------- ------------------- ------------------- ------------------- -------------------
        final Rect srcRect = calculateSrcRect(srcBitmap.getWidth(), srcBitmap.getHeight(), targetWidth, targetHeight, scalingMode);
        final Rect dstRect = calculateDstRect(srcBitmap.getWidth(), srcBitmap.getHeight(), targetWidth, targetHeight, scalingMode);
        final Bitmap bitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), Bitmap.Config.ARGB_8888);

        // ------------------- ------------------- ------------------- ------------------- -------------------
        // Draw source bitmap into bitmap
        // ------------------- ------------------- ------------------- ------------------- -------------------
        new Canvas(bitmap).drawBitmap(srcBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));
        return bitmap;
    }

    /**
     * Inspect the Exif data of image and use the rotation value to returns a proper bitmap.
     */
    public static Bitmap decodeBitmapFromPath(String imagePath) {
        // decodeFile gives null for an unreadable image. The getWidth call below then throws, the
        // catch logs it, and null is returned.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        try {
            ExifInterface ei = new ExifInterface(imagePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotate = 0;
            // Only the three rotation values are applied; flipped and other orientations are
            // treated as 0 degrees.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);

            // Pixels are rotated, so the result is upright; for 90 and 270 width and height swap.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        } catch (Exception ex) {
            Logger.e(TAG, ex);
        }
        return bitmap;
    }

    /**
     * Create a bitmap from a file path. Apply the Exif rotation value if present
     * @param imagePath The path of image file
     * @param targetWidth Destination bitmap width
     * @param targetHeight Destination bitmap height
     * @return Scaled bitmap from the file path. Center crop scaling mode is used
     */
    public static Bitmap decodeScaledBitmapFromPath(String imagePath, int targetWidth, int targetHeight){
        return decodeScaledBitmapFromPath(imagePath, targetWidth, targetHeight, SCALING_CROP);
    }

    /**
     * Create a bitmap from a file path. Apply the Exif rotation value if present
     * @param imagePath The path of image file
     * @param targetWidth Destination bitmap width
     * @param targetHeight Destination bitmap height
     * @param scalingMode Scaling algorithm: SCALING_FIT or SCALING_CROP
     * @return Scaled bitmap from the file path
     */
    public static Bitmap decodeScaledBitmapFromPath(String imagePath, int targetWidth, int targetHeight, int scalingMode){
        // ------------------- ------------------- ------------------- ------------------- -------------------
        // Create the Bitmap
        // ------------------- ------------------- ------------------- ------------------- -------------------
        try{
            // Any failure, including an undecodable file, returns null instead of throwing.
            return createScaledBitmap(decodeBitmapFromPath(imagePath), targetWidth, targetHeight, scalingMode);
        }catch (Exception ex){
            if(GulliverLib.isLogEnabled()){
                Logger.e(TAG, ex, "decodeSampledBitmapFromPath()");
            }
            return null;
        }
    }

    /**
     * Replace the given image with a scaled version
     * @param imagePath The path of image file
     * @param targetWidth Destination bitmap width
     * @param targetHeight Destination bitmap height
     */
    public static boolean scaleBitmapFile(String imagePath, int targetWidth, int targetHeight){
        return scaleBitmapFile(imagePath, targetWidth, targetHeight, SCALING_CROP);
    }

    /**
     * Replace the given image with a scaled version
     * @param imagePath The path of image file
     * @param targetWidth Destination bitmap width
     * @param targetHeight Destination bitmap height
     * @param scalingMode Scaling algorithm: SCALING_FIT or SCALING_CROP
     */
    public static boolean scaleBitmapFile(String imagePath, int targetWidth, int targetHeight, int scalingMode){
        // ------------------- ------------------- ------------------- ------------------- -------------------
        // Create the Bitmap
        // ------------------- ------------------- ------------------- ------------------- -------------------
        boolean result = false;
        FileOutputStream fileOutputStream = null;
        try{
            // Decode and scaling finish before the file is opened, so a failure there leaves the
            // original file untouched.
            Bitmap bitmap = createScaledBitmap(decodeBitmapFromPath(imagePath), targetWidth, targetHeight, scalingMode);
        
            // ------------------- ------------------- ------------------- ------------------- -------------------
            // Save the Bitmap
            // ------------------- ------------------- ------------------- ------------------- -------------------
        
            fileOutputStream = new FileOutputStream(imagePath);
            // The file is rewritten as JPEG at quality 90 whatever its original format, keeping
            // its path and name.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            result = true;
        
        } catch (Exception ex){
            if(GulliverLib.isLogEnabled()){
                Logger.e(TAG, ex, "scaledBitmapFile()");
            }
        }finally{
            ClosableUtils.closeSilently(fileOutputStream);
        }
        return result;
    }

    /**
     * Crop mode takes the largest centered part of the source with the target's aspect ratio.
     * Source 400x300 to target 100x100: ratio 1.33 > 1, so width 300 and left (400-300)/2 = 50,
     * giving Rect(50, 0, 350, 300). Fit mode uses the whole source.
     */
    private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int scalingLogic) {
        if (scalingLogic == SCALING_CROP) {
            final float srcRatio = (float) srcWidth / (float) srcHeight;
            final float dstRatio = (float) dstWidth / (float) dstHeight;
            if (srcRatio > dstRatio) {
                final int srcRectWidth = (int)(srcHeight * dstRatio);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                final int srcRectHeight = (int)(srcWidth / dstRatio);
                final int srcRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, srcRectTop, srcWidth, srcRectTop + srcRectHeight);
            }
        } else {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }

    /**
     * Fit mode shrinks one side of the target to keep the source ratio. Source 400x300 into
     * 200x200: ratio 1.33 > 1, giving Rect(0, 0, 200, 150). Crop mode fills the whole target.
     */
    private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, int scalingLogic) {
        if (scalingLogic == SCALING_FIT) {
            final float srcRatio = (float) srcWidth / srcHeight;
            final float dstRatio = (float) dstWidth / dstHeight;
            if (srcRatio > dstRatio) {
                return new Rect(0, 0, dstWidth, (int)(dstWidth / srcRatio));
            } else {
                return new Rect(0, 0, (int)(dstHeight * srcRatio), dstHeight);
            }
        } else {
            return new Rect(0, 0, dstWidth, dstHeight);
        }
    }

    /**
     * Scale the image down to fit into maxWidth x maxHeight, keeping its proportions.
     */
    public static Bitmap resizeBitmap(Bitmap image, int maxWidth, int maxHeight) throws OutOfMemoryError {
        return resizeBitmap(image, maxWidth, maxHeight, 0);
    }


    /**
     * Scale the image down to fit into maxWidth x maxHeight, keeping its proportions,
     * and rotate it by the given degrees. For 90 and 270 degrees the bounds are swapped
     * before scaling. The original image is returned if nothing has to change.
     */
    public static Bitmap resizeBitmap(Bitmap image, int maxWidth, int maxHeight, int rotation) throws OutOfMemoryError {

        int originalWidth = image.getWidth();
        int originalHeight = image.getHeight();
        int finalWidth = maxWidth;
        int finalHeight = maxHeight;
        boolean shouldResize = false;
        // For 90 and 270 the bounds swap before scaling so the rotated result fits maxWidth x
        // maxHeight. 4000x3000 with max 800x600 scales to 600x450 and turns into 450x600.
        if (rotation == 90 || rotation == 270) {
            finalWidth = maxHeight;
            finalHeight = maxWidth;
        }

        // The tighter bound sets the scale: 4000x3000 into 1000x1000 scales by width, height
        // 3000*1000/4000 = 750, giving 1000x750; into 1600x900 it scales by height, giving 1200x900.
        if (originalWidth > finalWidth || originalHeight > finalHeight) {
            shouldResize = true;
            if ((float) finalWidth / originalWidth < (float) finalHeight / originalHeight) {
                finalHeight = (int) (originalHeight * ((float) finalWidth / originalWidth));
            } else {
                finalWidth = (int) (originalWidth * ((float) finalHeight / originalHeight));
            }
        } else {
            finalWidth = originalWidth;
            finalHeight = originalHeight;
        }

        if (shouldResize || rotation != 0) {
            if(rotation == 0){
                return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            }else{
                Matrix matrix = new Matrix();
                // Scale is applied before rotation, so the factors refer to the unrotated width
                // and height.
                matrix.postScale((float) finalWidth / originalWidth, (float) finalHeight / originalHeight);
                matrix.postRotate(rotation);
                return Bitmap.createBitmap(image, 0, 0, originalWidth, originalHeight, matrix, true);
            }
        }else{
            // The same instance is returned when nothing changes, so recycling the input also
            // recycles the result.
            return image;
        }
    }

    /**
     * Rotate the bitmap by the given degrees.
     */
    public static Bitmap rotateBmp(Bitmap bmp, int degree) {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // For 90 or 270 degrees the result's width and height swap.
        return Bitmap.createBitmap(bmp, 0, 0, bmpWidth, bmpHeight, matrix, true);

    }

    /**
     * Crop the bitmap to a circle. On error the given bitmap is returned.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap){
        Bitmap output = null;
        try{
            // Output has the source size. The circle uses the shorter side as diameter and is
            // centered, leaving transparent corners, and transparent bands on non-square input.
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(null);
            canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f, paint);

            // SRC_IN keeps source pixels only where the circle was drawn.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, 0, 0, paint);
        } catch (Exception ex){
            // On failure the input instance itself is returned.
            output = bitmap;
            Logger.e(TAG, ex);
        }
        return output;
    }

    /**
     * Save the bitmap as JPEG into the cache dir.
     * @return The absolute path of the file, or null if it could not be written
     */
    public static String saveCacheBitmapJpeg(Context context, Bitmap bitmap, String fileName){
        // Create the image file in the cache dir
        File cacheDir = context.getCacheDir();
        // An existing cache file with this name is overwritten.
        File file = new File(cacheDir, fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception ex) {
            Logger.e(TAG, ex, "saveTmpBitmap()");
            return null;
        }finally{
            ClosableUtils.closeSilently(out);
        }
        return file.getAbsolutePath();
    }

    private Bitmap colorize(Bitmap bmOriginal, int replacementColor){
        Bitmap bmResult = Bitmap.createBitmap(bmOriginal.getWidth(), bmOriginal.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        PorterDuffColorFilter filter = new PorterDuffColorFilter(replacementColor, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(bmResult);
        canvas.drawBitmap(bmOriginal, 0, 0, paint);
        return bmResult;
    }
}
