/*
 * Base content list client: native requests fill a list of CMItem entries, rate items or load
 * cached data. Events come back through the static callback as messages on a main-thread Handler.
 * The handler forwards progress, rebuilds or extends mItems on completion before calling the
 * update listener, and passes rating results to a second listener. The int constructor skips this
 * class's native setup, which CMBrowser replaces with its own.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMContenthandler {
	private static final String TAG = "CMContenthandler-Java";
	
	public native boolean Rating(String Id);
	public native boolean RatingCourseinfo(String Id);
	public native boolean DoGetCacheList();
	public native void SetRequestType(int type);
	public native boolean Refresh(CMItem item);
    public native boolean Update(CMItem item);
    public native void Remove(int idx);
    public native boolean RequestMore();
    public native boolean IsRunning();
    public native void Cancel();
    public native boolean IsRefresh();
    public native boolean IsEnd();
	
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMRatingListener m_pListener2 = null;
	/**
	 * Both listeners are stored for the handler and passed to native code, and either may be null.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener pListener,IMCommon.IMRatingListener pRatingListener) {
		m_pListener1 = pListener;
		m_pListener2 = pRatingListener;
		nativeSetListener(pListener,pRatingListener);
	}
	public native void nativeSetListener(Object pUpdateDataListener,Object pRatingListener);
	private native boolean GetItem(int nIndex, CMItem pItem);
	private native int GetItemCount();
	private native CMItem GetItem(int nIndex);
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
    			// Appends from the Java list size up to the native count, or from 0 after clearing
    			// on refresh. Example: with 8 held, 16 natively and no refresh, entries 8 to 15
    			// are added.
    			int from = mItems.size();
    			int to = GetItemCount();
    			if(IsRefresh() == true) {
    				mItems.clear();
    				from = 0;
    			}
    			for(int i = from; i < to; i++) {
    				mItems.add(GetItem(i));
    			}
    			// A finish code of 100 updates the list but is not passed on.
    			if(msg.arg1 != 100 && m_pListener1 != null)
    				m_pListener1.OnUpdateDataFinish(msg.arg1);
    		} break;
    		
    		case 6: {	// rating
    			if (m_pListener2 != null)
    				m_pListener2.OnRating(msg.arg1, msg.arg2);
    		} break;
    		default:
    			Log.e(TAG, "[ CMContenthandler handleMessage ] Unknown type: "
    						+ msg.what);
    		}
    	}
    };
    private native void nativeConstructor(Object weak_this);
    private native void nativeDestructor();
    
    /**
     * The sessionID argument is not stored. Only the list is created, and nativeConstructor is not
     * called.
     */
    protected CMContenthandler(int sessionID) {
    	mItems = new ArrayList<CMItem>();
    }
    
    public CMContenthandler() {
    	mItems = new ArrayList<CMItem>();
    	nativeConstructor(new WeakReference<CMContenthandler>(this));
    }
    @Override
    protected void finalize() throws Throwable {
    	nativeDestructor();
    }
    protected int mNativeObj = 0;
    private int mJniData = 0;
	/**
	 * Recovers the instance from the weak reference and posts the event to the main-thread
	 * handler. A collected instance logs the event and drops it.
	 */
	private static void callback(Object obj_ref, int what, int arg1, int arg2) {
		CMContenthandler pObj = ((WeakReference<CMContenthandler>) obj_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMContenthandler obj from callback is null");
			return;
		}
		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
		pObj.mHandler.sendMessage(m);
	}
	
	private ArrayList<CMItem> mItems;
	
	public int size() {
		return mItems.size();
	}
	/**
	 * Any out-of-range index logs a warning and returns null.
	 */
	public CMItem get(int nIndex) {
		CMItem pRet = null;
		try {
			pRet = mItems.get(nIndex);
		} catch(IndexOutOfBoundsException e) {
			Log.w(TAG, "CMItem get error. "
						+ nIndex + " of " + size());
		}
		return pRet;
	}
}
