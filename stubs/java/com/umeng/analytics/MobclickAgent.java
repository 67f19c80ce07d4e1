// Stand-in for the Umeng analytics SDK, which no registry serves. Analytics is not rebuilt:
// the calls the app makes are accepted and do nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void setDebugMode(boolean debug) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
