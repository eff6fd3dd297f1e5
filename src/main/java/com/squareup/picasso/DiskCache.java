/*
 * Stores bitmaps as PNG files in a picasso/image folder under the app's external package
 * directory, one file per key named by APUtil.md5 of the key. set writes to a temporary file and
 * renames it to the key's name only if that name is free. It then trims the folder to MAX_SIZE
 * megabytes by deleting the least recently modified files. get decodes the whole file, while
 * load(String, Request) decodes it sized for the request and reports its EXIF orientation. As a
 * RequestHandler it accepts no requests, and maxSize and size report 0.
 */
package com.squareup.picasso;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanlemex.util.APUtil;
import com.lanlemex.util.BitmapUtil;
import com.lanlemex.util.FileUtil;
import com.lanlemex.util.IOUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DiskCache extends RequestHandler implements Cache {
    /**
     * In megabytes; trimToSize turns 500 into 500*1024*1024 = 524,288,000 bytes.
     */
    public static final int MAX_SIZE = 500; // MB

    public static final String IMAGE_PATH = "picasso/image";

    private String imagePath;

    protected Context context;

    public DiskCache(Context context) {
        this.context = context;

        String dir = FileUtil.getExternalPackageDir(context);
        imagePath = APUtil.concatPath(dir, IMAGE_PATH);
    }

    @Override
    public Bitmap get(String key) {
        File file = new File(imagePath, APUtil.md5(key));

        if (file.exists() && file.isFile()) {
            return BitmapUtil.decodeImage(file.getPath());
        }

        return null;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Picasso never routes a request here; cached images are read only through get and
        // load(String, Request).
        return false;
    }

    @Override
    public Result load(Request request, int networkPolicy) {
        return null;
    }

    public Result load(String key, Request request) {
        // A missing file or any exception while decoding gives null, the same as a miss.
        Result result = null;

        try {
            File file = new File(imagePath, APUtil.md5(key));

            if (file.exists() && file.isFile()) {
                Bitmap bm = decodeContentStream(file.getPath(), request);
                result = new Result(bm, null, Picasso.LoadedFrom.DISK, BitmapUtil.getExifOrientation(file.getPath()));
            }
        } catch (Exception e) {
            // do nothing
        }

        return result;
    }

    /**
     * Files are named by the key's digest, so only the entry stored under exactly this key goes.
     */
    @Override
    public void clearKeyUri(String keyPrefix) {
        remove(keyPrefix);
    }

    public void remove(String key) {
        File file = new File(imagePath, APUtil.md5(key));

        if (file.exists() && file.isFile()) {
            file.delete();
        }
    }

    private synchronized String createTempName() {
        return "image_" + System.currentTimeMillis();
    }

    @Override
    public void set(String key, Bitmap bitmap) {
        // The temporary name is image_<millis>_<digest> in the same folder, so it never matches a
        // key's lookup name and the rename stays within one directory.
        File file = new File(imagePath, createTempName() + "_" + APUtil.md5(key));

        BufferedOutputStream bos = null;
        boolean written = false;
        try {
            if (file.exists()) {
                file.delete();
            }

            file.getParentFile().mkdirs();
            file.createNewFile();

            bos = new BufferedOutputStream(new FileOutputStream(file));
            written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            bos.flush();
        } catch (IOException e) {
            written = false;
        } finally {
            IOUtil.closeQuietly(bos);
        }

        File cacheFile = new File(imagePath, APUtil.md5(key));
        // An existing entry for the key is kept rather than replaced; then, as after a failed
        // write, the temporary file is deleted.
        if (written && !cacheFile.exists()) {
            file.renameTo(cacheFile);
        } else {
            file.delete();
        }

        // Every write rescans the whole folder.
        trimToSize(MAX_SIZE);
    }

    @Override
    public int maxSize() {
        return 0;
    }

    @Override
    public int size() {
        return 0;
    }

    /**
     * Deletes the oldest file (by lastModified) one at a time until the total is not above maxSize
     * MB.
     */
    public void trimToSize(int maxSize) {
        File dir = new File(imagePath);
        InputStream fis = null;

        try {
            int size;

            while (true) {
                size = 0;
                // If the folder does not exist yet, listFiles gives null and the resulting
                // exception is caught, so nothing is deleted.
                File[] files = dir.listFiles();
                File lastFile = null;

                for (File file : files) {
                    if (file.isFile()) {
                        fis = new FileInputStream(file);
                        // available() on a freshly opened file stream is taken as the file's
                        // length in bytes.
                        size += fis.available();
                        fis.close();

                        if (lastFile == null) {
                            lastFile = file;
                        } else if (file.lastModified() < lastFile.lastModified()) {
                            lastFile = file;
                        }
                    }
                }

                // One file is deleted per pass and the folder is listed again, so removing k files
                // costs k+1 scans. The limit uses int arithmetic, so maxSize must stay below 2048,
                // where 2048*1024*1024 overflows.
                if ((size != 0) && (size > maxSize * 1024 * 1024)) {
                    if (lastFile != null) {
                        lastFile.delete();
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // do nothing
        } finally {
            Utils.closeQuietly(fis);
        }
    }

    @Override
    public void clear() {
        // With a limit of 0, the oldest files are deleted until those left hold no bytes.
        trimToSize(0);
    }

    public String getImagePath() {
        return imagePath;
    }

    protected Bitmap decodeContentStream(String path, Request data) throws FileNotFoundException {
        BitmapFactory.Options options = createBitmapOptions(data);
        // When requiresInSampleSize holds, the first decode only reads the image bounds into
        // options, and calculateInSampleSize then sets the sample size from the target width and
        // height.
        if (requiresInSampleSize(options)) {
            BufferedInputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(path));
                BitmapFactory.decodeStream(is, null, options);
            } finally {
                Utils.closeQuietly(is);
            }

            calculateInSampleSize(data.targetWidth, data.targetHeight, options, data);
        }

        // The file is opened again because the bounds pass consumed and closed its own stream.
        BufferedInputStream decStream = new BufferedInputStream(new FileInputStream(path));
        try {
            return BitmapFactory.decodeStream(decStream, null, options);
        } finally {
            Utils.closeQuietly(decStream);
        }
    }
}
