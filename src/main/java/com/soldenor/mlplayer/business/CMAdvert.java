/*
 * Keeps a Java-side copy of a natively held advert list and relays progress and completion events
 * to one update listener. Events reach the static callback, which posts each one to a Handler on
 * the main thread. On completion the handler copies new native entries into mItems, or rebuilds
 * them when IsRefresh is true, and then notifies the listener. Callers read that copy through size
 * and get, so it reflects only events already handled.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMAdvert {
	private static final String TAG = "CMAdvert-Java";
	private static CMAdvert gCMAdvert = null;
	/**
	 * Creates one shared instance on the first call and returns that same object on later calls.
	 */
	public static CMAdvert GetInstance() {
		if(gCMAdvert == null)
			gCMAdvert = new CMAdvert();
		return gCMAdvert;
	}
	
	public native boolean GetAdvertList();
	public native void SetRequestType(int type);
	public native boolean Refresh(TAdvertItem item);
    public native boolean Update(TAdvertItem item);
    public native void Remove(int idx);
    public native boolean RequestMore();
    public native boolean IsRunning();
    public native void Cancel();
    public native boolean IsRefresh();
    public native boolean IsEnd();
	
	private ArrayList<TAdvertItem> mItems;
	/**
	 * Count of native entries already copied into mItems. It can exceed mItems.size() when GetItem
	 * failed for an entry, so the next append starts after that entry rather than retrying it.
	 */
	private int mNativeRead = 0;
	public int size() {
		return mItems.size();
	}
	/**
	 * Any index outside 0..size()-1, negative ones included, logs a warning and returns null
	 * instead of throwing.
	 */
	public TAdvertItem get(int nIndex) {
		TAdvertItem pRet = null;
		try {
			pRet = mItems.get(nIndex);
		} catch(IndexOutOfBoundsException e) {
			Log.w(TAG, "TAdvertItem get error. "
						+ nIndex + " of " + size());
		}
		return pRet;
	}
	
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	/**
	 * Keeps the listener for the handler's own calls and also hands it to native code.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener pListener) {
		m_pListener1 = pListener;
		nativeSetListener(pListener);
	}
	public native void nativeSetListener(Object pUpdateDataListener);
	private native boolean GetItem(int nIndex, TAdvertItem pItem);
	private native int GetItemCount();
    final private Handler mHandler = new Handler(Looper.getMainLooper()) {
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what)
    		{
    		case 1: {	// update progress
				if(m_pListener1 != null)
					m_pListener1.OnUpdateDataProgress(msg.arg1);
    		} break;

    		case 2: {	// update finished
    			// Only native entries past those already read are appended, so RequestMore keeps earlier
    			// items. A refresh rebuilds from 0. IsRefresh is read when the message is handled,
    			// not when it was posted.
    			int from = mNativeRead;
    			// Example: 20 entries were read before and RequestMore leaves 35 natively, so
    			// entries 20 to 34 are fetched and mNativeRead becomes 35.
    			int to = GetItemCount();
    			if(IsRefresh() == true) {
    				mItems.clear();
    				from = 0;
    			}
    			for(int i = from; i < to; i++) {
    				TAdvertItem tmp = new TAdvertItem();
    				if(GetItem(i, tmp) == true)
    					mItems.add(tmp);
    			}
    			mNativeRead = to;
    			// A finish code of 100 still updates the list but is not forwarded to the
    			// listener.
    			if(msg.arg1 != 100 && m_pListener1 != null)
    				m_pListener1.OnUpdateDataFinish(msg.arg1);
    		} break;
    		default:
    			Log.e(TAG, "[ CMAdvert handleMessage ] Unknown type: "
    						+ msg.what);
    		}
    	}
    };
    private native void nativeConstructor(Object weak_this);
    private native void nativeDestructor();
    protected CMAdvert() {
    	mItems = new ArrayList<TAdvertItem>();
    	nativeConstructor(new WeakReference<CMAdvert>(this));
    }
    
    protected CMAdvert(int nativeObj) {
    	mItems = new ArrayList<TAdvertItem>();
    }
    @Override
    protected void finalize() throws Throwable {
    	nativeDestructor();
    }
    protected int mNativeObj = 0;
    private int mJniData = 0;
	/**
	 * Turns the weak reference back into the instance and reposts what, arg1 and arg2 as a
	 * Message, so listener calls run on the main thread. Once the instance has been collected, the
	 * event is logged and dropped.
	 */
	private static void callback(Object obj_ref, int what, int arg1, int arg2) {
		CMAdvert pObj = ((WeakReference<CMAdvert>) obj_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMAdvert obj from callback is null");
			return;
		}
		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
		pObj.mHandler.sendMessage(m);
	}

}
