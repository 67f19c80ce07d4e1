/*
 * Colours the status bar by clearing translucent status and letting the window draw the bar
 * background itself. The translucent forms also lay the content out beneath the bar and paint the
 * bar black at the given alpha. getNavigationBarHeight reads the system dimension only when the
 * device reports neither a permanent menu key nor a back key.
 */
package com.soldenor.mlplayer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status-bar colouring. setColor paints the bar; the translucent and transparent forms let the
 * content reach under the bar, shaded by alpha (0 to 255).
 */
public class StatusBarUtil {

    public static void setColor(Activity activity, int color) {
        Window window = activity.getWindow();
        // setStatusBarColor takes effect only while the window draws system bar backgrounds and
        // translucent status is off, so both flags are set first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /** Paints the bar over a drawer layout, the colour darkened by alpha. */
    public static void setColorForDrawerLayout(Activity activity, DrawerLayout drawerLayout, int color, int alpha) {
        // Alpha 0 keeps the colour and 255 makes it black: alpha 112 scales each channel by about
        // 0.56, so red 200 becomes 112.
        float a = 1 - alpha / 255f;
        int shaded = Color.rgb((int) (Color.red(color) * a), (int) (Color.green(color) * a), (int) (Color.blue(color) * a));
        setColor(activity, shaded);
        if (drawerLayout != null)
            drawerLayout.setStatusBarBackgroundColor(shaded);
    }

    public static void setTranslucent(Activity activity) {
        setTranslucent(activity, 112);
    }

    public static void setTranslucent(Activity activity, int alpha) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Lets the content extend under the status bar, so the first view is covered unless the
        // layout leaves room at the top.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.argb(alpha, 0, 0, 0));
    }

    public static void setTransparent(Activity activity) {
        // Alpha 0 gives a fully transparent bar over the content.
        setTranslucent(activity, 0);
    }

    /** The height of the on-screen navigation bar, or 0 on devices with hardware keys. */
    public static int getNavigationBarHeight(Context context) {
        if (ViewConfiguration.get(context).hasPermanentMenuKey() || KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK))
            return 0;
        Resources resources = context.getResources();
        // Looks the system dimension up by name; an id of 0 means the platform has none, and 0 is
        // returned.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
