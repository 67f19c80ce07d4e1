package com.soldenor.mlplayer.photopicker.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.soldenor.mlplayer.CMGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Files of the camera, crop and compress steps. Camera and crop files go where the camera and
 * crop apps can write them (the app's external pictures folder, shared through the FileProvider);
 * compressed copies are temporary files.
 */
public class ImageCaptureManager {

    /**
     * The long edge of a compressed photo, in pixels, and its JPEG quality.
     */
    private static final int MAX_EDGE = 1280;
    private static final int QUALITY = 80;

    private static File createFile(String prefix) throws IOException {
        File dir = CMGlobal.mApp.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = CMGlobal.mApp.getFilesDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new File(dir, prefix + System.currentTimeMillis() + ".jpg");
    }

    /**
     * The file the camera writes a new photo to.
     */
    public static File createImageFile() throws IOException {
        return createFile("IMG_");
    }

    public static File createCropFile() throws IOException {
        return createFile("CROP_");
    }

    /**
     * Scales the photo down to MAX_EDGE at most and writes it as JPEG into the temp folder.
     * Returns the new file's path.
     */
    public static String compressPhoto(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("not an image: " + path);
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_EDGE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        float scale = Math.min(1f, (float) MAX_EDGE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }
        File out = new File(CMGlobal.getInstance().GetTempDir(), UUID.randomUUID().toString() + ".jpg");
        FileOutputStream fos = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos);
        } finally {
            fos.close();
            bitmap.recycle();
        }
        return out.getPath();
    }
}
