package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Java side of a native statistics list. The native side reports progress through the static
 * callback, and the loaded items are copied into a local buffer on the main thread.
 */
public class CMStatistic {

	private static final String TAG = "CMStatistic-Java";
	
	// register the object into the framework.
	public CMStatistic()
	{
		// The native side gets only a weak reference, so it does not keep this object alive. Field
		// initializers have already run, so mHandler and mItems exist before any callback can
		// arrive.
		nativeConstructor(new WeakReference<CMStatistic>(this));
	}
	
	/**
	 * Skips nativeConstructor, so no native object is registered and no callbacks reach this
	 * instance.
	 */
	protected CMStatistic(int nNativeObj)
	{
	}
	
	public void SetListener(IMCommon.IMUpdateDataListener listener)
	{
		// Kept for the handler and also passed to the native side; null means progress and finish
		// messages are dropped.
		this.m_pListener1 = listener;
		nativeSetListener(listener);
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
			// An out-of-range index is logged and yields null instead of throwing.
			Log.w(TAG, "CMItem get error. " + nIndex + " of " + size());
		}
		
		return pRet;
	}

	// start a http either request or more request to the native framework, and the status of list will be running.
	// will notify the progress and finish by the two messages (update data progress/finish).
	// if finish, will read the items by get().
	public native boolean Request();
	public native boolean RequestMore();
	public native boolean RequestMyStatistic();
	public native void SetRequestType(int nType);
	public native boolean IsRunning();
	public native void Cancel();
	public native void Remove(int nIndex);
	
	public native boolean Update(CMItem pItem);
	public native boolean Refresh(CMItem pItem);
	
	public native boolean IsRefresh();
	public native boolean IsEnd();

	public native String GetAdminRange();
	public native boolean SetAdminRange(String strRange);

	
	/// method of private and protected
	private native void nativeConstructor(Object object);
	private native void nativeDestructor();
	public native void nativeSetListener(Object listener);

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
		        	// Appends only the items not yet buffered. With 20 buffered and 35 on the
		        	// native side, indices 20 to 34 are fetched. A refresh clears the buffer and
		        	// reloads from 0.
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

		        	// A result of 100 still updates the buffer but is not passed to the listener.
		        	if(msg.arg1 != 100)
	        		{
		            	if(m_pListener1 != null)
		            		m_pListener1.OnUpdateDataFinish(msg.arg1);
	        		}
	        	}
	        	break;
	        default:
	        	Log.e(TAG, "[ CMStatistic handleMessage ] Unknown type: " + msg.what);
	        	break;
	        }
		}
	};
	
    /// callback function identified from native message.
    @SuppressWarnings("rawtypes")
	private static void callback(Object ref, int what, int arg1, int arg2) {
    	@SuppressWarnings("unchecked")
		CMStatistic pObj = ((WeakReference<CMStatistic>)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMStatistic obj from callback is null");
        } else {
        	// Posting to the main-looper handler means listener calls and mItems changes happen on
        	// the main thread, whatever thread made the callback.
        	Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }
    
    private ArrayList<CMItem> mItems = new ArrayList<CMItem>();	// save the items into local buffer.
}
