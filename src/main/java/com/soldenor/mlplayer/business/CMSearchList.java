/*
 * Holds a main-thread copy of native search results and passes search and keyword operations to
 * native code. The constructor gives nativeConstructor a weak reference to this object. Native
 * code calls the static callback, which posts to mHandler. Event 2 appends the native items beyond
 * those already held, or refills mItems on refresh, and then notifies the listener set by
 * SetListener. Event 1 forwards progress. Search, SearchTrainQa, LoadKey and the key accessors act
 * on native state directly.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMSearchList {

	private static final String TAG = "CMSearchList-Java";
	

	/**
	 * Runs on the main looper, so mItems is only changed on that thread.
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
					// Resumes after the items already held. With 5 held and 12 native, indices 5
					// to 11 are fetched. A refresh clears the list and fetches all 12.
					int nPos = mItems.size();
					int nTotalSize = GetItemCount();
					if (IsRefresh())
					{
						mItems.clear();
						nPos = 0;
					}

					CMItem pTemp = null;
					for (int i=nPos; i<nTotalSize; ++i)
					{
						pTemp = GetItem(i);
						mItems.add(pTemp);
					}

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

					Log.e(TAG, "[ CMSearchList handleMessage ] Unknown type: "+msg.what);

					break;
				}
			}
		}
	}; 

	protected int mNativeObj = 0;
	private int mJniData = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;

	private ArrayList<CMItem> mItems = new ArrayList<CMItem>();

	/**
	 * Starts with no listener. Until SetListener is called, events still update mItems but notify
	 * nobody.
	 */
	public CMSearchList()
	{
		nativeConstructor(new WeakReference<CMSearchList>(this));
	}

	/**
	 * Skips nativeConstructor and ignores its argument.
	 */
	protected CMSearchList(int nativeObj)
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
	 * An out-of-range index logs a warning and returns null instead of throwing.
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
	 * Stores the listener for main-thread callbacks and also hands it to native code.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener pListener)
	{
		m_pListener1 = pListener;
		nativeSetListener(pListener);
	}

	// Called from native code; forwards the event to the main thread.
	private static void callback(Object ref, int what, int arg1, int arg2)
	{
		// Once the object has been collected, the event is logged and dropped.
		CMSearchList pObj = (CMSearchList)((WeakReference)ref).get();
		if (pObj == null)
		{
			Log.e(TAG, "CMSearchList obj from callback is null");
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
	
	public native boolean SearchTrainQa(String key1, String key2);
	public native boolean Search(String key1, String key2);	

	public native void ClearAll();
	
	/**
	 * GetKeyCount and GetKeyItem read keywords from native state. Nothing on the Java side caches
	 * them.
	 */
	public native int GetKeyCount();

	public native String GetKeyItem(int nIndex);

	public native boolean LoadKey();	
	
	public native void ClearKey();
	
	public native void Remove(int nIndex);
	
	public native boolean Update(CMItem pItem);
	public native boolean Refresh(CMItem pItem);
	
	public native void nativeSetListener(Object listener);
	
	private native CMItem GetItem(int nIndex);
	private native boolean GetItem(int nIndex, CMItem pItem);
	private native int GetItemCount();


}
