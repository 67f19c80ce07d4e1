package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

/**
 * The app's directories and file helpers. initCacheDirectory places the chat cache under the
 * cache directory and the downloaded app updates under the files directory.
 */
public class FileUtils {
    private static File sCacheDirectory = null;
    private static File sAppUpdateDir = null;

    public static void initCacheDirectory(Context context) {
        sCacheDirectory = new File(context.getApplicationContext().getCacheDir(), "im");
        sAppUpdateDir = new File(context.getApplicationContext().getFilesDir(), "update");
        sCacheDirectory.mkdirs();
        sAppUpdateDir.mkdirs();
    }

    /** The chat cache directory. */
    public static File getCacheDirectory() {
        return sCacheDirectory;
    }

    public static String getAppUpdateDir() {
        sAppUpdateDir.mkdirs();
        return sAppUpdateDir.getPath();
    }

    /** Deletes a file, or a directory with all it holds. */
    public static void deleteFile(File file) {
        if (file == null || !file.exists())
            return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteFile(child);
        }
        file.delete();
    }

    /** The size of a file, or the total of a directory's files. */
    public static long getFileSize(File file) {
        if (file == null || !file.exists())
            return 0;
        File[] children = file.listFiles();
        if (children == null)
            return file.length();
        long size = 0;
        for (File child : children)
            size += getFileSize(child);
        return size;
    }

    /** A size in the largest unit that keeps it at 1 or more, such as "1.50MB". */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1024)
            return size + "B";
        if (size < 1024 * 1024)
            return df.format(size / 1024.0) + "KB";
        if (size < 1024 * 1024 * 1024)
            return df.format(size / (1024.0 * 1024)) + "MB";
        return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
    }

    /** The MD5 of a file's content in lower-case hex, or "" when it cannot be read. */
    public static String getFileMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    digest.update(buffer, 0, n);
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest())
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (IOException e) {
            return "";
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** Copies an asset folder, with its subfolders, into destDir. */
    public static void CopyAssetsTo(AssetManager assets, String assetDir, String destDir) throws IOException {
        String[] names = assets.list(assetDir);
        new File(destDir).mkdirs();
        for (String name : names) {
            String asset = assetDir + "/" + name;
            String[] children = assets.list(asset);
            if (children != null && children.length > 0) {
                CopyAssetsTo(assets, asset, destDir + "/" + name);
                continue;
            }
            InputStream in = assets.open(asset);
            OutputStream out;
            try {
                out = new FileOutputStream(new File(destDir, name));
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                in.close();
                out.close();
            }
        }
    }
}
