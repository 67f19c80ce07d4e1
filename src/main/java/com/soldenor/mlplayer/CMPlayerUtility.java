/*
 * Wraps a native player object and moves its events onto the main thread for a single observer.
 * The constructor gives native code a weak reference to this object. callback resolves that
 * reference and posts the event, and mHandler dispatches it by type. finalize releases the native
 * side.
 */
package com.soldenor.mlplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Native player utility. Its events reach the observer on the main thread: 1 state change
 * (new, old), 2 progress (buffered percent, play position), 3 error (code), 4 all completed.
 */
public class CMPlayerUtility {
    private static final String TAG = "CMPlayerUtility-Java";

    protected int mNativeObj = 0;

    private IMDataInter.IMPlayerUtilityObserver m_pObserver = null;

    public CMPlayerUtility(IMDataInter.IMPlayerUtilityObserver pObserver) {
        m_pObserver = pObserver;
        nativeConstructor(new WeakReference<CMPlayerUtility>(this));
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object ref);
    private native void nativeDestructor();

    /**
     * This handler is bound to the main Looper, so observer methods run on the main thread
     * whatever thread posted the event. When there is no observer, every message is dropped.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (m_pObserver == null)
                return;
            switch (msg.what) {
            case 1:
                m_pObserver.StateChange(msg.arg1, msg.arg2);
                break;
            case 2:
                m_pObserver.ProgressChange(msg.arg1, msg.arg2);
                break;
            case 3:
                m_pObserver.OnError(msg.arg1);
                break;
            case 4:
                m_pObserver.OnAllCompleted();
                break;
            default:
                Log.e(TAG, "[ CMPlayerUtility handleMessage ] Unknown type: " + msg.what);
            }
        }
    };

    private static void callback(Object ref, int what, int arg1, int arg2) {
        // The weak reference lets this object be collected. An event for an object that has been
        // collected is logged and dropped.
        CMPlayerUtility pObj = ((WeakReference<CMPlayerUtility>) ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMPlayerUtility obj from callback is null");
            return;
        }
        // what, arg1 and arg2 reach handleMessage unchanged.
        pObj.mHandler.sendMessage(pObj.mHandler.obtainMessage(what, arg1, arg2, null));
    }
}
