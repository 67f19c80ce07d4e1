package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Java side of a native training-application list. Unlike the other lists, items are created in
 * Java and filled by the native side.
 */
public class CMTrainApplyList {

	private static final String TAG = "CMTrainApplyList-Java";
	
	// register the object into the framework.
	public CMTrainApplyList()
	{
		// The native side holds only a weak reference; mHandler and mItems already exist before
		// this runs.
		nativeConstructor(new WeakReference<CMTrainApplyList>(this));
	}
	
	/**
	 * Skips nativeConstructor, so no native object is registered and no callbacks arrive.
	 */
	protected CMTrainApplyList(int nNativeObj)
	{
	}
	
	public void SetListener(IMCommon.IMUpdateDataListener listener)
	{
		// Used by the handler and also passed to the native side; null silences notifications.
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
	public TTrainApplyItem get(int nIndex)
	{
		TTrainApplyItem pRet = null;
		try
		{
			pRet = mItems.get(nIndex);
		}
		catch(IndexOutOfBoundsException e)
		{
			// An out-of-range index is logged and returns null instead of throwing.
			Log.w(TAG, "TTrainApplyItem get error. " + nIndex + " of " + size());
		}
		
		return pRet;
	}

	
	public native void SetRequestType(int nType);
	
	public native void Cancel();
	public native void Remove(int nIndex);
	
	public native boolean Update(TTrainApplyItem pItem);
	public native boolean Refresh(TTrainApplyItem pItem);
	
	public native boolean IsRefresh();
	public native boolean IsEnd();
	public native boolean IsRunning();
	public native boolean RequestTrainApplyList(String trainId);
	public native boolean RequestMore();
	
	public native boolean RemoveSuccessItem(int nIndex);

	
	/// method of private and protected
	private native void nativeConstructor(Object object);
	private native void nativeDestructor();
	public native void nativeSetListener(Object listener);
	
	private native int GetItemCount();
	private native boolean GetItem(int nIndex, TTrainApplyItem pItem);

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
	        		// items are created here and filled by the native side.
		        	int nSize = mNativeRead;
		        	// Fetches only indices not yet read. With 5 read and 12 on the native
		        	// side, indices 5 to 11 are fetched. A refresh resets the buffer to start from
		        	// 0.
		        	int nEnd = GetItemCount();
		        	if(IsRefresh())
		        	{
		        		mItems.clear();
	        			nSize = 0;
		        	}
		        	
		        	for(int nIndex = nSize; nIndex < nEnd; ++nIndex)
		        	{
		        		TTrainApplyItem item = new TTrainApplyItem();
		        		// An item is kept only when the native fill succeeds, so the buffer can
		        		// end up shorter than GetItemCount().
		        		if(GetItem(nIndex, item))
		        			mItems.add(item);
		        	}
		        	mNativeRead = nEnd;

		        	// A result of 100 updates the buffer without calling the listener.
		        	if(msg.arg1 != 100)
	        		{
		            	if(m_pListener1 != null)
		            		m_pListener1.OnUpdateDataFinish(msg.arg1);
	        		}
	        	}
	        	break;
	        default:
	        	Log.e(TAG, "[ CMTrainApplyList handleMessage ] Unknown type: " + msg.what);
	        	break;
	        }
		}
	};
	
    /// callback function identified from native message.
    @SuppressWarnings("rawtypes")
	private static void callback(Object ref, int what, int arg1, int arg2) {
    	@SuppressWarnings("unchecked")
		CMTrainApplyList pObj = ((WeakReference<CMTrainApplyList>)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMTrainApplyList obj from callback is null");
        } else {
        	// The main-looper handler serializes listener calls and mItems changes on the main
        	// thread.
        	Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }
    
    private ArrayList<TTrainApplyItem> mItems = new ArrayList<TTrainApplyItem>();	// save the items into local buffer.
    private int mNativeRead = 0;	// native items already read into mItems.
}
