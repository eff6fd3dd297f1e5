/*
 * Loads, orients, scales and saves bitmaps. decodeImage reads a file in two passes, first only its
 * bounds and then its pixels at a power-of-two sample size. getOrientationFromContentUri and
 * getExifOrientation find a rotation angle in degrees that rotate can apply, while resize and
 * rotate draw into a new bitmap and recycle their input. getFromMediaUri maps file and content
 * Uris to a File, and saveIntoFile writes a bitmap as JPEG.
 */
package com.lanlemex.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Default upper bound passed by decodeImage(String) when picking a sample size.
     */
    public static final int MAX_DIM = 1080;

    public static Bitmap decodeImage(String pathname) {
        return decodeImage(pathname, MAX_DIM);
    }

    public static Bitmap decodeImage(String pathname, int maxDim) {
        BufferedInputStream stream = null;
        Bitmap image = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // First pass reads only the header to learn the size without allocating pixels.
        opts.inJustDecodeBounds = true;
        try {
            stream = new BufferedInputStream(new FileInputStream(pathname));
            BitmapFactory.decodeStream(stream, null, opts);
        } catch (Exception e) {
            // Null when the file cannot be opened.
            return null;
        } finally {
            IOUtil.closeInputStream(stream);
        }
        int w = opts.outWidth;
        int h = opts.outHeight;
        opts.inJustDecodeBounds = false;
        opts.inScaled = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inDither = true;
        // RGB_565 uses 2 bytes per pixel and has no alpha, half the memory of ARGB_8888.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        int sampleSize = 1;
        if (w > maxDim || h > maxDim) {
            // Halves while the halved size still reaches maxDim, so the longer side stays at least
            // maxDim: 4000x3000 with 1080 becomes 2000x1500 with sample size 2, then stops because
            // 1000 and 750 are both below 1080.
            while (w / 2 >= maxDim || h / 2 >= maxDim) {
                w /= 2;
                h /= 2;
                sampleSize = sampleSize * 2;
            }
            opts.inSampleSize = sampleSize;
        }
        try {
            stream = new BufferedInputStream(new FileInputStream(pathname));
            // The stream is reopened because the first pass consumed it; the result is null when
            // decoding fails.
            image = BitmapFactory.decodeStream(stream, null, opts);
        } catch (Exception e) {
            image = null;
        } finally {
            IOUtil.closeInputStream(stream);
        }
        return image;
    }

    /**
     * 获取Exif中的旋转信息
     *
     * @param imagePath 文件路径（包括文件名）
     * @return 旋转角度
     */
    @TargetApi(5)
    public static int getExifOrientation(String imagePath) {
        int exifOrientationDegree = 0;
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exifInterface != null) {
            // -1 marks a missing tag; it and any value other than the three rotations, flips
            // included, give 0.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        exifOrientationDegree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        exifOrientationDegree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        exifOrientationDegree = 270;
                        break;
                }
            }
        }
        return exifOrientationDegree;
    }

    /**
     * 从本地媒体标识符获取文件
     *
     * @param uri 本地媒体标识符
     */
    public static File getFromMediaUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        // File Uris map straight to their path without a query.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] columns = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME};
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, columns, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The DATA column may be absent or empty for some providers; those cases, and
                    // any query exception, end in null.
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (columnIndex != -1) {
                        String fileSrc = cursor.getString(columnIndex);
                        if (TextUtils.isEmpty(fileSrc) == false) {
                            return new File(fileSrc);
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * 根据本地媒体资源的uri获取旋转角度
     */
    public static int getOrientationFromContentUri(ContentResolver resolver, Uri uri) {
        int rotationAngle = 0;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] columns = {MediaStore.Images.ImageColumns.ORIENTATION};
            // Content Uris read the MediaStore orientation column, and a missing row leaves 0;
            // getColumnIndexOrThrow throws if the column does not exist.
            Cursor cursor = resolver.query(uri, columns, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        rotationAngle = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // File Uris read the angle from the file's EXIF tag instead; any other scheme gives 0.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            rotationAngle = getExifOrientation(uri.getPath());
        }
        return rotationAngle;
    }

    /**
     * 缩放图片
     */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // A zero target or an unchanged size returns the input itself, not recycled.
        if (width != 0 && height != 0&& (width != bitmapWidth || height != bitmapHeight)) {
            float sx = (float) width / bitmapWidth;
            // The two axis factors are independent, so the aspect ratio can change: 200x100 to
            // 100x100 gives sx 0.5 and sy 1.
            float sy = (float) height / bitmapHeight;
            Bitmap result = Bitmap.createBitmap(width, height, bitmap.getConfig());
            Canvas canvas = new Canvas(result);
            Matrix matrix = new Matrix();
            matrix.postScale(sx, sy);
            canvas.drawBitmap(bitmap, matrix, null);
            // The input is recycled, so callers must use only the returned bitmap.
            bitmap.recycle();
            return result;
        }
        return bitmap;
    }

    /**
     * 旋转图片，原图会被回收
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees % 360 != 0) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // Width and height swap only for exactly 90 or 270.
            boolean swap = (degrees == 90 || degrees == 270);
            int width = swap ? bitmapHeight : bitmapWidth;
            int height = swap ? bitmapWidth : bitmapHeight;
            Bitmap result = Bitmap.createBitmap(width, height, bitmap.getConfig());
            Canvas canvas = new Canvas(result);
            Matrix matrix = new Matrix();
            // Centers the source in the result, then rotates about the result's center: 400x200 by
            // 90 gives a 200x400 result and a shift of (-100, 100), which puts the source center
            // on (100, 200).
            matrix.preTranslate((width - bitmapWidth) / 2f, (height - bitmapHeight) / 2f);
            matrix.postRotate(degrees, result.getWidth() / 2f, result.getHeight() / 2);
            canvas.drawBitmap(bitmap, matrix, null);
            bitmap.recycle();
            return result;
        }
        return bitmap;
    }

    /**
     * JPEG to File
     *
     * @param quality 0-100
     * @throws IOException when the folder or the file cannot be created or opened
     */
    public static void saveIntoFile(Bitmap bitmap, File file, int quality) throws IOException {
        // Any existing file is removed first, then parent folders and the file are created.
        if (file.exists()) {
            file.delete();
        }
        BufferedOutputStream stream = null;
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
            stream = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        } finally {
            // Closes the stream even if creation or compress throws; the IOException still
            // propagates.
            IOUtil.closeQuietly(stream);
        }
    }
}
