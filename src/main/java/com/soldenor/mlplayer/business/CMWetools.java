/*
 * Fetches the companion tools app's download data in native code; GetWeUrl, GetWesize and
 * GetWeversion read the results. The constructor passes native a weak reference to this object,
 * and native reports through the static callback. The callback queues each event on a main-looper
 * handler, which turns code 1 into a progress call and code 2 into a finish call on the listener.
 * finalize frees the native side.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Download data of the companion WE tools app: url, size and version. Progress and the
 * result reach the listener given to the constructor.
 */
public class CMWetools {
	private static final String TAG = "CMWetools-Java";

	protected int mNativeObj = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;

	public CMWetools(IMCommon.IMUpdateDataListener pListener) {
		m_pListener1 = pListener;
		nativeConstructor(new WeakReference<CMWetools>(this));
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor(Object ref);
	private native void nativeDestructor();

	public native void GetWetool();
	public native String GetWeUrl();
	public native String GetWesize();
	public native String GetWeversion();

	/**
	 * The handler is bound to the main looper, so listener methods run on the UI thread. Any code
	 * other than 1 or 2 is only logged.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:	// update data progress
				if (m_pListener1 != null)
					m_pListener1.OnUpdateDataProgress(msg.arg1);
				break;
			case 2:	// update data finish
				if (m_pListener1 != null)
					m_pListener1.OnUpdateDataFinish(msg.arg1);
				break;
			default:
				Log.e(TAG, "[ CMWetools handleMessage ] Unknown type: " + msg.what);
			}
		}
	};

	private static void callback(Object ref, int what, int arg1, int arg2) {
		CMWetools pObj = ((WeakReference<CMWetools>) ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMWetools obj from callback is null");
			return;
		}
		// obtainMessage takes a message from the pool instead of allocating one. arg2 travels
		// along but the handler ignores it.
		pObj.mHandler.sendMessage(pObj.mHandler.obtainMessage(what, arg1, arg2, null));
	}
}
