/*
 * Singleton front for native report submission. GetInstance creates one object, and its
 * nativeConstructor receives a weak reference to that object. Native code later calls the static
 * callback, which posts the event to a main-thread Handler. Only event 3 is handled, and it
 * reaches the listener set through SetListener, which is also handed to native code. Report passes
 * a courseware report item to native code.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMReportData {

	private static final String TAG = "CMReportData-Java";
	
    /**
     * Set on the first GetInstance call and returned by every later call.
     */
    private static CMReportData gCMReportData = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Forwards arg1 as the request result. Any other code falls through to the logged
				// default.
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
					Log.e(TAG, "[ CMReportData handleMessage ] Unknown type: "+msg.what);
					break;
				}
			}
		}
	}; 

	protected int mNativeObj = 0;
	private int mJniData = 0;

	protected IMCommon.IMSimpleResultListener m_pListener1 = null;

    private ArrayList<CMItem> mItems = new ArrayList<CMItem>();

	/**
	 * Creates the instance lazily. Later calls return it without calling into native code again.
	 */
	public static CMReportData GetInstance()
	{
	    if (gCMReportData == null)
	    {
	        gCMReportData = new CMReportData();
	    }
	    return gCMReportData;
	}
	
	/**
	 * Takes no listener, so event 3 is discarded until SetListener is called.
	 */
	protected CMReportData()
	{
		nativeConstructor(new WeakReference<CMReportData>(this));
	}

	/**
	 * Skips nativeConstructor and ignores its argument.
	 */
	protected CMReportData(int nativeObj)
	{
	}

	@Override
	protected void finalize() throws Throwable
	{
		nativeDestructor();
	}

	public int size()
	{
		return mItems.size();
	}

	/**
	 * An out-of-range index logs a warning and returns null.
	 */
	public CMItem get(int nIndex)
	{
		CMItem pRet = null;
		try
		{
			pRet = mItems.get(nIndex);
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.w(TAG, "CMItem get error. "+nIndex+" of "+size());
		}
		return pRet;
	}

	/**
	 * Stores the listener for main-thread delivery and also passes it to native code.
	 */
	public void SetListener(IMCommon.IMSimpleResultListener pListener)
	{
		m_pListener1 = pListener;
		nativeSetListener(pListener);
	}

	// Called from native code; forwards the event to the main thread.
	private static void callback(Object ref, int what, int arg1, int arg2)
	{
		// A collected object gives null here, and the event is only logged.
		CMReportData pObj = (CMReportData)((WeakReference)ref).get();
		if (pObj == null)
		{
			Log.e(TAG, "CMReportData obj from callback is null");
		}
		else
		{
			Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}

	private native void nativeConstructor(Object ref);
	private native void nativeDestructor();
	public native void nativeSetListener(Object listener);

	public native void SetRequestType(int nType);
	
	public native void Remove(int nIndex);
		
	public native boolean Update(CMItem pItem);
	public native boolean Refresh(CMItem pItem);
	
	private native boolean GetItem(int nIndex, CMItem pItem);
	private native CMItem GetItem(int nIndex);
	private native int GetItemCount();
	
	public native boolean IsRefresh();
	public native boolean IsEnd();
	public native boolean IsRunning();

	public native boolean RequestMore();
	public native void Cancel();
	
	public native boolean Report(TReportCoursewareItem reportCoursewareItem);
}
