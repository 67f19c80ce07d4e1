/*
 * Runs password recovery steps in native code and delivers their results on the main thread. The
 * constructor keeps a result listener and gives nativeConstructor a weak reference to itself.
 * Native code calls the static callback, which posts to mHandler, and event 3 is forwarded as
 * OnRequestFinish with arg1. FindPWD and Commit report only through that event. getPMsg returns a
 * string from native code.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class CMRetrievePass {

	private static final String TAG = "CMRetrievePass-Java";
	

	private final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Every other event code is logged as unknown and ignored.
				case 3:
				{
					if (m_pListener1 != null)
					{
						m_pListener1.OnRequestFinish(msg.arg1);
					}
					break;
				}				
				default:
				{
					Log.e(TAG, "[ CMRetrievePass handleMessage ] Unknown type: "+msg.what);
					break;
				}
			}
		}
	}; 

	protected int mNativeObj = 0;
	private int mJniData = 0;

	protected IMCommon.IMSimpleResultListener m_pListener1 = null;

	/**
	 * A null listener is accepted, and results are then discarded.
	 */
	public CMRetrievePass(IMCommon.IMSimpleResultListener pListener)
	{
		m_pListener1 = pListener;
		nativeConstructor(new WeakReference<CMRetrievePass>(this));
	}

	/**
	 * Skips nativeConstructor and ignores its argument.
	 */
	protected CMRetrievePass(int nativeObj)
	{
	}

	@Override
	protected void finalize() throws Throwable
	{
		nativeDestructor();
	}

	// Called from native code; forwards the event to the main thread.
	private static void callback(Object ref, int what, int arg1, int arg2)
	{
		// Returns early with a log entry once the object has been collected.
		CMRetrievePass pObj = (CMRetrievePass)((WeakReference)ref).get();
		if (pObj == null)
		{
			Log.e(TAG, "CMRetrievePass obj from callback is null");
		}
		else
		{
			Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}

	private native void nativeConstructor(Object ref);
	private native void nativeDestructor();
	
	public native void Cancel();
	
	
	public native String getPMsg();

	public native void FindPWD(String UserAccount, String UserMobile, String UserEail);
	
	public native void Commit(String getCode);
}
