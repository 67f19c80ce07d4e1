package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Java side of a native training-audit list. It copies native items into mItems on the main thread
 * each time a finish message arrives.
 */
public class CMTrainAuditList {

	private static final String TAG = "CMTrainAuditList-Java";
	
	// register the object into the framework.
	public CMTrainAuditList()
	{
		// Only a weak reference goes to the native side, so this object can still be collected.
		// Fields are initialized before this call.
		nativeConstructor(new WeakReference<CMTrainAuditList>(this));
	}
	
	/**
	 * Skips nativeConstructor, so no native object is registered and no callbacks reach this
	 * instance.
	 */
	protected CMTrainAuditList(int nNativeObj)
	{
	}
	
	public void SetListener(IMCommon.IMUpdateDataListener pListener)
	{
		// Stored for the handler and also given to the native side.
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
	public TTrainAuditItem get(int nIndex)
	{
		TTrainAuditItem pRet = null;
		try
		{
			pRet = mItems.get(nIndex);
		}
		catch(IndexOutOfBoundsException e)
		{
			// An out-of-range index is logged and yields null rather than an exception.
			Log.w(TAG, "TTrainAuditItem get error. " + nIndex + " of " + size());
		}
		
		return pRet;
	}
	// start a http either request or more request to the native framework, and the status of list will be running.
	// will notify the progress and finish by the two messages (update data progress/finish).
	// if finish, will read the items by get().

	public native void SetRequestType(int nType);
	public native void Cancel();
	public native void Remove(int nIndex);

	public native boolean IsRunning();
	public native boolean IsRefresh();
	public native boolean IsEnd();

	public native boolean Update(TTrainAuditItem pItem);
	public native boolean Refresh(TTrainAuditItem pItem);
	
	public native boolean RequesList(String trainingID);
	public native boolean RequestMore();
	
	/// method of private and protected
	private native void nativeConstructor(Object object);
	private native void nativeDestructor();
	public native void nativeSetListener(Object listener);

	private native int GetItemCount();
	private native TTrainAuditItem GetItem(int nIndex);
	private native boolean GetItem(int nIndex, TTrainAuditItem pItem);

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
		        	// Copies only the new tail. With 8 buffered and 18 on the native side, indices
		        	// 8 to 17 are fetched. On a refresh the buffer is cleared and reloaded from
		        	// index 0.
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

		        	// A result of 100 updates the buffer but sends no finish notification.
		        	if(msg.arg1 != 100)
	        		{
		            	if(m_pListener1 != null)
		            		m_pListener1.OnUpdateDataFinish(msg.arg1);
	        		}
	        	}
	        	break;
	        default:
	        	Log.e(TAG, "[ CMTrainAuditList handleMessage ] Unknown type: " + msg.what);
	        	break;
	        }
		}
	};
	
    /// callback function identified from native message.
    @SuppressWarnings("rawtypes")
	private static void callback(Object ref, int what, int arg1, int arg2) {
    	@SuppressWarnings("unchecked")
		CMTrainAuditList pObj = ((WeakReference<CMTrainAuditList>)ref).get();
        if (pObj == null) {
            Log.e(TAG, "CMTrainAuditList obj from callback is null");
        } else {
        	// Delivered through the main-looper handler, so mItems is only modified on the main
        	// thread.
        	Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
            pObj.mHandler.sendMessage(m);
        }
    }
    
    private ArrayList<TTrainAuditItem> mItems = new ArrayList<TTrainAuditItem>();	// save the items into local buffer.
}
