/*
 * Per-instance client for a resource's comments: native calls request the list, post comments and
 * like them. Results come back through the static callback as messages on a main-thread Handler.
 * That handler feeds three listeners: update progress and finish, which also refresh the Java-side
 * comment list; a simple request result; and a rating pair. A listener left null is skipped by the
 * handler.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMComment {
	private static final String TAG = "CMComment-Java";
	
	
	public native void SetRequestType(int type);
	public native boolean Refresh(TCommentItem item);
    public native boolean Update(TCommentItem item);
    public native boolean RequestMore();
    public native void Remove(int idx);
    public native boolean RequestCommentList(String resourceId, String uId, String url);
    public native boolean RequestBriefComment(String resourceId, String uId, String url);
    public native boolean SendComment(String resourceId, String content, String uId, String url, boolean isAnonymous);
    public native boolean CommentLike(String commentId, String resourceId, String uId, String url);
    public native boolean IsRunning();
    public native void Cancel();
    public native boolean IsRefresh();
    public native boolean IsEnd();

	private ArrayList<TCommentItem> mItems;
	public int size() {
		return mItems.size();
	}
	/**
	 * Any index outside 0..size()-1 logs a warning and returns null.
	 */
	public TCommentItem get(int nIndex) {
		TCommentItem pRet = null;
		try {
			pRet = mItems.get(nIndex);
		} catch(IndexOutOfBoundsException e) {
			Log.w(TAG, "TCommentItem get error. "
						+ nIndex + " of " + size());
		}
		return pRet;
	}
	
	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMSimpleResultListener m_pListener2 = null;
	protected IMCommon.IMRatingListener m_pListener3 = null;
	/**
	 * Any of the three listeners may be null, because the handler checks each one before calling
	 * it. All three are also handed to native code.
	 */
	public void setListener(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMSimpleResultListener pSimpleResultListener, IMCommon.IMRatingListener pRatingListener) {
		m_pListener1 = pUpdateDataListener;
		m_pListener2 = pSimpleResultListener;
		m_pListener3 = pRatingListener;
		nativesetListener(pUpdateDataListener, pSimpleResultListener, pRatingListener);
	}
	public native void nativesetListener(Object pUpdateDataListener, Object pSimpleResultListener, Object pRatingListener);
	private native boolean GetItem(int nIndex, TCommentItem pItem);
	private native int GetItemCount();
	private native TCommentItem GetItem(int nIndex);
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
    			// New entries are appended from the current list size up to the native count. On
    			// refresh the list is cleared and read from 0. Example: with 5 held, 12 natively
    			// and no refresh, entries 5 to 11 are added.
    			int from = mItems.size();
    			int to = GetItemCount();
    			if(IsRefresh() == true) {
    				mItems.clear();
    				from = 0;
    			}
    			for(int i = from; i < to; i++) {
    				mItems.add(GetItem(i));
    			}
    			// A finish code of 100 still updates the list but is not forwarded.
    			if(msg.arg1 != 100 && m_pListener1 != null)
    				m_pListener1.OnUpdateDataFinish(msg.arg1);
    		} break;
    		case 3:	// simple result
    		{
    			if (m_pListener2 != null) {
    				m_pListener2.OnRequestFinish(msg.arg1);
    			}
    		}
    		break;
    		case 6:	// rating
    		{
    			// Both message arguments are passed to the rating listener unchanged.
    			if (m_pListener3 != null)
    				m_pListener3.OnRating(msg.arg1, msg.arg2);
    		}
    		break;
    		default:
    			Log.e(TAG, "[ CMComment handleMessage ] Unknown type: "
    						+ msg.what);
    		}
    	}
    };
    private native void nativeConstructor(Object weak_this);
    private native void nativeDestructor();
    public CMComment() {
    	mItems = new ArrayList<TCommentItem>();
    	nativeConstructor(new WeakReference<CMComment>(this));
    }
    
    protected CMComment(int nativeObj) {
    	mItems = new ArrayList<TCommentItem>();
    }
    @Override
    protected void finalize() throws Throwable {
    	nativeDestructor();
    }
    protected int mNativeObj = 0;
    private int mJniData = 0;
	/**
	 * Recovers the instance from the weak reference and posts what, arg1 and arg2 to the
	 * main-thread handler. If the instance has been collected, the event is logged and dropped.
	 */
	private static void callback(Object obj_ref, int what, int arg1, int arg2) {
		CMComment pObj = ((WeakReference<CMComment>) obj_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMComment obj from callback is null");
			return;
		}
		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
		pObj.mHandler.sendMessage(m);
	}
	
	
}
