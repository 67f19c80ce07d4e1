/*
 * Wraps a native list of reply comments and moves its events onto the Android main thread. Native
 * code calls the static callback with the weak reference that was passed to nativeConstructor, and
 * callback posts a Message to mHandler. On event 2 the handler copies new items from native
 * storage into mItems and then tells the update listener. Event 1 reports progress to that same
 * listener, and event 3 goes to the simple result listener. Callers read the copied list through
 * size and get, while RequestRepalyCommentList, RequestMore and ReplyComment start work in native
 * code.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMRepalycomment {

	private static final String TAG = "CMRepalycomment-Java";
	

	/**
	 * The handler is bound to the main looper, so listeners run there, and mItems is changed only
	 * on that thread.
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
					// Copying starts after the items already held. With 10 held and a native count
					// of 25, indices 10 to 24 are fetched. If the native count is not larger,
					// nothing is added.
					int nPos = mItems.size();
					int nTotalSize = GetItemCount();
					if (IsRefresh())
					{
						mItems.clear();
						nPos = 0;
					}

					TRepalymentItem pTemp = null;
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
				case 3:
				{
					if (m_pListener2 != null)
					{
						m_pListener2.OnRequestFinish(msg.arg1);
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
					Log.e(TAG, "[ CMRepalycomment handleMessage ] Unknown type: "+msg.what);
					break;
				}
			}
		}
	}; 

	/**
	 * Starts at 0, and no Java method in this class reads or writes it.
	 */
	protected int mNativeObj = 0;
	private int mJniData = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMSimpleResultListener m_pListener2 = null;

	private ArrayList<TRepalymentItem> mItems = new ArrayList<TRepalymentItem>();

	/**
	 * The listeners are stored before the native peer is created. Either one may be null, and
	 * events meant for it are then dropped.
	 */
	public CMRepalycomment(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMSimpleResultListener pSimpleResultListener)
	{
		m_pListener1 = pUpdateDataListener;
		m_pListener2 = pSimpleResultListener;
		nativeConstructor(new WeakReference<CMRepalycomment>(this));
	}

	/**
	 * Creates no native peer, ignores its argument and leaves both listeners null.
	 */
	protected CMRepalycomment(int nativeObj)
	{
	}

	@Override
	protected void finalize() throws Throwable
	{
		nativeDestructor();
	}

	/**
	 * Counts only the items copied so far by event 2, not the native count.
	 */
	public int size()
	{
		return mItems.size();
	}

	/**
	 * An index out of range, including a negative one, logs a warning and returns null instead of
	 * throwing.
	 */
	public TRepalymentItem get(int nIndex)
	{
		TRepalymentItem pRet = null;
		try
		{
			pRet = mItems.get(nIndex);
		}
		catch (IndexOutOfBoundsException e)
		{
			Log.w(TAG, "TRepalymentItem get error. "+nIndex+" of "+size());
		}
		return pRet;
	}

	// Called from native code; forwards the event to the main thread.
	private static void callback(Object ref, int what, int arg1, int arg2)
	{
		// If the object has been collected, the weak reference yields null and the event is logged
		// and discarded.
		CMRepalycomment pObj = (CMRepalycomment)((WeakReference)ref).get();
		if (pObj == null)
		{
			Log.e(TAG, "CMRepalycomment obj from callback is null");
		}
		else
		{
			Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
			pObj.mHandler.sendMessage(m);
		}
	}

	private native void nativeConstructor(Object ref);
	private native void nativeDestructor();

	public native int GetTotalCount();
	public native void SetRequestType(int nType);

	public native boolean IsRefresh();
	public native boolean IsEnd();
	public native boolean IsRunning();

	public native boolean RequestMore();
	public native void Cancel();
	
	public native void Remove(int nIndex);
	
	public native boolean Update(TRepalymentItem pItem);
	public native boolean Refresh(TRepalymentItem pItem);	
	
	public native boolean RequestRepalyCommentList( String bizType,  String BizID);
	
	private native boolean GetItem(int nIndex, TRepalymentItem pItem);
	private native TRepalymentItem GetItem(int nIndex);
	private native int GetItemCount();

	public native boolean ReplyComment(String commentid,String bizType,String commentantsubid,String commentanttousername,String commentant);

}
