// Stand-in for Smack 4.0's Android artefact (smack-android), which no registry serves at 4.0.7.
// On the JVM the served smack-core needs no Android set-up, so init only hands back an instance.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {
    private static SmackAndroid instance;

    public static synchronized SmackAndroid init(Context context) {
        return instance == null ? (instance = new SmackAndroid()) : instance;
    }
}
