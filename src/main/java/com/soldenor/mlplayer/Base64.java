package com.soldenor.mlplayer;

/**
 * Base64 decoding for CMGlobal, through android.util.Base64.
 */
public class Base64 {
    public static byte[] decode(String s) {
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }
}
