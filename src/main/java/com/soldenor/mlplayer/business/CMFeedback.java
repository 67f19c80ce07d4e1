/*
 * Bridges a native feedback sender to Java. The constructor stores the listener and hands the
 * native side a weak reference to this object, and CommitFeedback and Cancel act on that native
 * object. Events come back through the static callback, which reposts them to a main-looper
 * Handler, so OnRequestFinish runs on the main thread with the event's result code.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Sends user feedback. The result reaches the listener given to the constructor.
 */
public class CMFeedback {
	private static final String TAG = "CMFeedback-Java";

	protected int mNativeObj = 0;

	protected IMCommon.IMSimpleResultListener m_pListener1 = null;

	public CMFeedback(IMCommon.IMSimpleResultListener pListener) {
		m_pListener1 = pListener;
		// The weak reference lets this object be collected while native work is pending. When that
		// happens, callback finds null and drops the event.
		nativeConstructor(new WeakReference<CMFeedback>(this));
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor(Object ref);
	private native void nativeDestructor();

	public native boolean CommitFeedback(String strContent, String strContact);
	public native void Cancel();

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 3) {	// request finish
				if (m_pListener1 != null)
					m_pListener1.OnRequestFinish(msg.arg1);
			} else {
				Log.e(TAG, "[ CMFeedback handleMessage ] Unknown type: " + msg.what);
			}
		}
	};

	private static void callback(Object ref, int what, int arg1, int arg2) {
		CMFeedback pObj = ((WeakReference<CMFeedback>) ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMFeedback obj from callback is null");
			return;
		}
		// Reposting moves delivery off the raising thread and onto the main thread. The handler
		// ignores arg2 here.
		pObj.mHandler.sendMessage(pObj.mHandler.obtainMessage(what, arg1, arg2, null));
	}
}
