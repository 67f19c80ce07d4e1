package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Java side of a native survey list. Items loaded natively are copied into mItems on the main
 * thread when a finish message arrives, and callers read them through size() and get().
 */
public class CMSurveyList {

	private static final String TAG = "CMSurveyList-Java";

	// register the object into the framework.
	public CMSurveyList(IMCommon.IMUpdateDataListener pListener)
	{
		// The listener is set before nativeConstructor, so an early callback already finds it.
		m_pListener1 = pListener;
		// The native side holds only a weak reference and does not keep this object alive.
		nativeConstructor(new WeakReference<CMSurveyList>(this));
	}
	
	/**
	 * Skips nativeConstructor, so no native object is registered and no callbacks arrive.
	 */
	protected CMSurveyList(int nNativeObj)
	{
	}
	
	// destructor will be called when Java VM is done on the object.
	@Override
	protected void finalize() throws Throwable 
	{
		nativeDestructor();
	}

	// return the item count of list.
	public int size()
	{
		return mItems.size();
	}
	
	// return the item of index, or null if the index is out of range.
	public TSurveyListItem get(int nIndex)
	{
		TSurveyListItem pRet = null;
		try
		{
			pRet = mItems.get(nIndex);
		}
		catch(IndexOutOfBoundsException e)
		{
			// An out-of-range index is logged and returns null instead of throwing.
			Log.w(TAG, "TSurveyListItem get error. " + nIndex + " of " + size());
		}
		
		return pRet;
	}
	
	public native void SetRequestType(int nType);

	public native void Remove(int nIndex);
	public native boolean RemoveItem(int nIndex);
	
	public native boolean Update(TSurveyListItem pItem);
	public native boolean Refresh(TSurveyListItem pItem);
	
	public native boolean IsRefresh();
	public native boolean IsEnd();
	public native boolean IsRunning();
	
	// start a http either request or more request to the native framework, and the status of list will be running.
	// will notify the progress and finish by the two messages (update data progress/finish).
	// if finish, will read the items by get().
	public native boolean GetSurveyById(String strSurveyId, String strFilterTrainId );
	public native boolean GetSurveyById(String strSurveyId);
	public native boolean GetList(boolean bTrainFilter);
	public native boolean GetList();
	public native boolean GetTrainSurveyList(String strDestTrainId, boolean bTrainFilter);
	public native int GetUnDoCount();
	public native boolean RequestMore();
	public native void Cancel();
	
	/// method of private and protected
	private native void nativeConstructor(Object object);
	private native void nativeDestructor();
	
	private native int GetItemCount();
	private native TSurveyListItem GetItem(int nIndex);
	private native boolean GetItem(int nIndex, TSurveyListItem pItem);

	protected int mNativeObj = 0;	// framework object reference.
	private int mJniData = 0;		// save the tag used for framework.
	
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;

	// a handler will convert the message from jni callback into listener.
	private final Handler mHandler = new Handler(Looper.getMainLooper()) 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
	        {
	        case 1:	// update data progress
	        	if(m_pListener1 != null)
	        		m_pListener1.OnUpdateDataProgress(msg.arg1);
	            break;
	        case 2:	// update data finish
	        	{
		        	// Appends only the new tail. With 10 buffered and 25 on the native side,
		        	// indices 10 to 24 are fetched. After a refresh the buffer is cleared and
		        	// filled from index 0.
		        	int nSize = mItems.size();
		        	int nEnd = GetItemCount();
		        	if(IsRefresh())
		        	{
		        		mItems.clear();
	        			nSize = 0;
		        	}
		        	
		        	for(int nIndex = nSize; nIndex < nEnd; ++nIndex)
		        	{
		        		mItems.add(GetItem(nIndex));
		        	}

		        	// A result of 100 refreshes the buffer without notifying the listener.
		        	if(msg.arg1 != 100)
	        		{
		            	if(m_pListener1 != null)
		            		m_pListener1.OnUpdateDataFinish(msg.arg1);
	        		}
	        	}
	        	break;
	        default:
	        	Log.e(TAG, "[ CMSurveyList handleMessage ] Unknown type: " + msg.what);
	        	break;
	        }
		}
	};
	
    /// callback function identified from native message.
    @SuppressWarnings("rawtypes")
	private static void callback(Object ref, int what, int arg1, int arg2) {
    	@SuppressWarnings("unchecked")
		CMSurveyList pObj = ((WeakReference<CMSurveyList>)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMSurveyList obj from callback is null");
        } else {
        	// The handler is bound to the main looper, so mItems is only changed on the main
        	// thread.
        	Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }
    
    private ArrayList<TSurveyListItem> mItems = new ArrayList<TSurveyListItem>();	// save the items into local buffer.
}
