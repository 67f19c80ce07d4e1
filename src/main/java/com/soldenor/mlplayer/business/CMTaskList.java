package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Java side of a native task list. It mirrors the native items into mItems on the main thread
 * after each finish message.
 */
public class CMTaskList {

	private static final String TAG = "CMTaskList-Java";
	
	// register the object into the framework.
	public CMTaskList()
	{
		// Gives the native side only a weak reference, so this object can still be collected.
		// mHandler and mItems are already initialized at this point.
		nativeConstructor(new WeakReference<CMTaskList>(this));
	}
	
	/**
	 * Skips nativeConstructor, so no native object is registered for this instance.
	 */
	protected CMTaskList(int nNativeObj)
	{
	}
	
	public void SetListener(IMCommon.IMUpdateDataListener pListener)
	{
		// Kept for the handler and also handed to the native side.
		this.m_pListener1 = pListener;
		nativeSetListener(pListener);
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
	public CMItem get(int nIndex)
	{
		CMItem pRet = null;
		try
		{
			pRet = mItems.get(nIndex);
		}
		catch(IndexOutOfBoundsException e)
		{
			// Out-of-range access is logged and returns null instead of throwing.
			Log.w(TAG, "CMItem get error. " + nIndex + " of " + size());
		}
		
		return pRet;
	}

	// start a http either request or more request to the native framework, and the status of list will be running.
	// will notify the progress and finish by the two messages (update data progress/finish).
	// if finish, will read the items by get().
	public native void Cancel();
	public native void Remove(int nIndex);
	public native boolean RemoveItem(int nIndex);

	public native boolean IsRunning();

	public native boolean IsEnd();
	
	public native boolean IsRefresh();

	public native boolean Update(CMItem pItem);
	public native boolean Refresh(CMItem pItem);
	
	public native boolean GetTaskList();

	public native boolean RequestMore();	
	public native void SetRequestType(int nType);
	

	public native void nativeSetListener(Object listener);
	/// method of private and protected
	private native void nativeConstructor(Object object);
	private native void nativeDestructor();

	private native int GetItemCount();
	private native CMItem GetItem(int nIndex);
	private native boolean GetItem(int nIndex, CMItem pItem);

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
		        	// Fetches only indices the buffer lacks. With 15 buffered and 30 on the native
		        	// side, indices 15 to 29 are fetched. A refresh empties the buffer and starts
		        	// from 0.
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

		        	// Result 100 updates the buffer but skips the finish notification.
		        	if(msg.arg1 != 100)
	        		{
		            	if(m_pListener1 != null)
		            		m_pListener1.OnUpdateDataFinish(msg.arg1);
	        		}
	        	}
	        	break;
	        default:
	        	Log.e(TAG, "[ CMTaskList handleMessage ] Unknown type: " + msg.what);
	        	break;
	        }
		}
	};
	
    /// callback function identified from native message.
    @SuppressWarnings("rawtypes")
	private static void callback(Object ref, int what, int arg1, int arg2) {
    	@SuppressWarnings("unchecked")
		CMTaskList pObj = ((WeakReference<CMTaskList>)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMTaskList obj from callback is null");
        } else {
        	// Moves delivery onto the main thread, so listener calls and mItems updates never run
        	// concurrently.
        	Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }
    
    private ArrayList<CMItem> mItems = new ArrayList<CMItem>();	// save the items into local buffer.
}
