package com.soldenor.mlplayer;

import com.facebook.soloader.SoLoader;

/**
 * The app as Robolectric hosts it: the host has no native-library folder for Fresco's SoLoader to
 * scan, so SoLoader runs in its test mode; everything else is CMMPlayer's own start.
 */
public class TestApp extends CMMPlayer {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
