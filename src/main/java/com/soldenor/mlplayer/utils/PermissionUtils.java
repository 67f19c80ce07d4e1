package com.soldenor.mlplayer.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for run-time permissions by request code. Code 2 is storage, which the start-up work needs
 * before Android 10; from then on the app only writes its own directories, which needs no
 * permission.
 */
public class PermissionUtils {
    public static final int CODE_STORAGE = 2;

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);

        void onPermissionDenied();
    }

    private static String[] permissionsFor(int requestCode) {
        if (requestCode == CODE_STORAGE && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return new String[0];
    }

    /** Tells grant at once when every permission is held, otherwise asks the user. */
    public static void requestPermission(Activity activity, int requestCode, PermissionGrant grant) {
        for (String permission : permissionsFor(requestCode)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissionsFor(requestCode), requestCode);
                return;
            }
        }
        grant.onPermissionGranted(requestCode);
    }

    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, PermissionGrant grant) {
        if (grantResults.length == 0)
            return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                grant.onPermissionDenied();
                return;
            }
        }
        grant.onPermissionGranted(requestCode);
    }
}
