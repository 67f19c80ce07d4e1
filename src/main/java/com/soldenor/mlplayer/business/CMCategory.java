/*
 * Singleton that mirrors a native category list and forwards progress and completion to one update
 * listener. Events reach the static callback, which posts them to a Handler on the main thread.
 * The completion case pulls new native entries into mItems, or reloads all of them when IsRefresh
 * is true, and then notifies the listener. size and get read that copy.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMCategory {
	private static final String TAG = "CMCategory-Java";
	private static CMCategory gCMCategory = null;
	/**
	 * Creates one shared instance on the first call; later calls return the same object.
	 */
	public static CMCategory GetInstance() {
		if(gCMCategory == null)
			gCMCategory = new CMCategory();
		return gCMCategory;
	}
	
	public native void SetExamSurveyCount(int count, String url);
	public native boolean UpdateCategoryList();
	public native boolean UpdateData();
	public native boolean GetCacheData();
	public native void SetRequestType(int type);
	public native boolean Refresh(CMCategoryItem item);
    public native boolean Update(CMCategoryItem item);
    public native void Remove(int idx);
    public native boolean RequestMore();
    public native boolean IsRunning();
    public native void Cancel();
    public native boolean IsRefresh();
    public native boolean IsEnd(); 
	
	private ArrayList<CMCategoryItem> mItems;
	public int size() {
		return mItems.size();
	}
	/**
	 * Any index outside 0..size()-1, negative ones included, logs a warning and yields null
	 * instead of throwing.
	 */
	public CMCategoryItem get(int nIndex) {
		CMCategoryItem pRet = null;
		try {
			pRet = mItems.get(nIndex);
		} catch(IndexOutOfBoundsException e) {
			Log.w(TAG, "CMCategoryItem get error. "
						+ nIndex + " of " + size());
		}
		return pRet;
	}
	
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	public void SetListener(IMCommon.IMUpdateDataListener pListener) {
		m_pListener1 = pListener;
		nativeSetListener(pListener);
	}
	public native void nativeSetListener(Object pUpdateDataListener);
	private native boolean GetItem(int nIndex, CMCategoryItem pItem);
	private native int GetItemCount();
	private native CMCategoryItem GetItem(int nIndex);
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
    			// Appending starts at the current Java list size, and IsRefresh is queried when
    			// the message is handled. Example: with 10 items held, a native count of 25 and no
    			// refresh, entries 10 to 24 are appended.
    			int from = mItems.size();
    			int to = GetItemCount();
    			if(IsRefresh() == true) {
    				mItems.clear();
    				from = 0;
    			}
    			for(int i = from; i < to; i++) {
    				mItems.add(GetItem(i));
    			}
    			// Every finish code is forwarded here, including 100.
    			if(m_pListener1 != null)
    				m_pListener1.OnUpdateDataFinish(msg.arg1);
    		} break;
    		default:
    			Log.e(TAG, "[ CMCategory handleMessage ] Unknown type: "
    						+ msg.what);
    		}
    	}
    };
    private native void nativeConstructor(Object weak_this);
    private native void nativeDestructor();
    protected CMCategory() {
    	mItems = new ArrayList<CMCategoryItem>();
    	nativeConstructor(new WeakReference<CMCategory>(this));
    }
    
    protected CMCategory(int nativeObj) {
    	mItems = new ArrayList<CMCategoryItem>();
    }
	
    @Override
    protected void finalize() throws Throwable {
    	nativeDestructor();
    }
    
    protected int mNativeObj = 0;
    private int mJniData = 0;
	/**
	 * Recovers the instance from the weak reference and reposts the event to the main-thread
	 * handler. If the instance has been collected, the event is logged and dropped.
	 */
	private static void callback(Object obj_ref, int what, int arg1, int arg2) {
		CMCategory pObj = ((WeakReference<CMCategory>) obj_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMCategory obj from callback is null");
			return;
		}
		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
		pObj.mHandler.sendMessage(m);
	}
}
