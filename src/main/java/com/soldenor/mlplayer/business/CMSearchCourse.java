/*
 * Keeps a main-thread copy of native course search results. The constructor gives
 * nativeConstructor a weak reference to this object, and native events return through the static
 * callback to mHandler. Event 2 fetches newly available native items into mItems and notifies the
 * listener set by SetListener, and event 1 forwards progress. mNativeRead records how far the
 * native list has been read, so repeated events copy only new indices. Requests such as
 * RequestMore and GetCourseKey run in native code.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMSearchCourse {

	private static final String TAG = "CMSearchCourse-Java";
	

	/**
	 * The handler runs on the main looper, so mItems and mNativeRead are changed only on that
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 2:
				{
					// Only indices from the native count already read up to the native count are
					// copied. With 10 read and 25 native, indices 10 to 24 are fetched. A refresh
					// restarts from 0.
					int nPos = mNativeRead;
					int nTotalSize = GetItemCount();
					if (IsRefresh())
					{
						mItems.clear();
						nPos = 0;
					}

					CMcourseSeachitem pTemp = null;
					for (int i=nPos; i<nTotalSize; ++i)
					{
						pTemp = new CMcourseSeachitem();
						// If a native read fails, that index is skipped instead of adding an empty
						// item.
						if (GetItem(i, pTemp))
						{
							mItems.add(pTemp);
						}
					}
					// Counts native indices rather than kept items, so a skipped index is never
					// read twice. For example, if index 12 of 25 fails, mItems holds 24 items but
					// the next pass starts at 25.
					mNativeRead = nTotalSize;

					// 100 skips the finish notification
					if (msg.arg1 != 100)
					{
						if (m_pListener1 != null)
						{
							m_pListener1.OnUpdateDataFinish(msg.arg1);
						}
					}
					break;
				}
				case 1:
				{
					if (m_pListener1 != null)
					{
						m_pListener1.OnUpdateDataProgress(msg.arg1);
					}
					break;
				}				
				default:
				{

					Log.e(TAG, "[ CMSearchCourse handleMessage ] Unknown type: "+msg.what);

					break;
				}
			}
		}
	}; 

	protected int mNativeObj = 0;
	private int mJniData = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;

	private ArrayList<CMcourseSeachitem> mItems = new ArrayList<CMcourseSeachitem>();
	/**
	 * Number of native indices already read. Only event 2 updates it, and the refresh path starts
	 * again at 0 before setting it.
	 */
	private int mNativeRead = 0;

	/**
	 * There is no listener yet, so events received before SetListener still fill mItems but notify
	 * no one.
	 */
	public CMSearchCourse()
	{
		nativeConstructor(new WeakReference<CMSearchCourse>(this));
	}

	/**
	 * Creates no native peer and ignores its argument.
	 */
	protected CMSearchCourse(int nativeObj)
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
	 * A bad index logs a warning and returns null.
	 */
	public CMcourseSeachitem get(int nIndex)
	{
		CMcourseSeachitem pRet = null;
		try
		{
			pRet = mItems.get(nIndex);
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.w(TAG, "CMcourseSeachitem get error. "+nIndex+" of "+size());
		}
		return pRet;
	}

	/**
	 * Keeps the listener for main-thread delivery and also passes it to native code.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener pUpdateDataListener)
	{
		m_pListener1 = pUpdateDataListener;
		nativeSetListener(pUpdateDataListener);
	}

	// Called from native code; forwards the event to the main thread.
	private static void callback(Object ref, int what, int arg1, int arg2)
	{
		// A collected object yields null, and the event is logged and dropped.
		CMSearchCourse pObj = (CMSearchCourse)((WeakReference)ref).get();
		if (pObj == null)
		{
			Log.e(TAG, "CMSearchCourse obj from callback is null");
		}
		else
		{
			Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}

	private native void nativeConstructor(Object ref);
	private native void nativeDestructor();

	
	public native void SetRequestType(int nType);

	public native boolean IsRefresh();
	public native boolean IsEnd();
	public native boolean IsRunning();

	public native boolean RequestMore();
	public native void Cancel();
	
	public native void Remove(int nIndex);
	
	public native boolean Update(CMcourseSeachitem pItem);
	public native boolean Refresh(CMcourseSeachitem pItem);
	
	public native void GetCourseKey();//获取课程关键字
	
	public native void nativeSetListener(Object listener);
	
	private native boolean GetItem(int nIndex, CMcourseSeachitem pItem);
	private native int GetItemCount();


}
