/*
 * Picks a MIME type from the file's extension and wraps the file in a URI that the receiving app
 * can read, chosen by Android version.
 */
package com.soldenor.mlplayer.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Builds the intent that opens a file, such as a downloaded APK, in the app that handles its type.
 */
public class FileOpenUtils {

    public static Intent openFileIntent(File file, Context context) {
        String name = file.getName();
        // The text after the last dot; a name with no dot yields the whole name, since lastIndexOf
        // returns -1.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if ("apk".equals(extension))
            type = "application/vnd.android.package-archive";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 on, file URIs may not be handed to other apps, so a content URI from
            // the provider named after the package is used, with read permission granted.
            uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        return intent;
    }
}
