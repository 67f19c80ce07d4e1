/*
 * Contacts list client: native requests fetch users by id, jid, user name, occupants, training
 * code or search. Progress and completion arrive through the static callback as messages on the
 * main thread. On completion the handler copies native entries into mItems, appending or, when
 * IsRefresh is true, rebuilding from scratch, and then notifies the one update listener. size and
 * get expose that copy.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMContacts {
	private static final String TAG = "CMContacts-Java";
	
	
	public native void SetRequestType(int type);
	public native boolean Refresh(TContactsItem item);
    public native boolean Update(TContactsItem item);
    public native void Remove(int idx);
    public native boolean RequestMore();
    public native boolean RequestById(String userId);
    public native boolean RequestByJid(String userJid);
    public native boolean RequestByUserName(String username);
    public native boolean RequestOccupantsList(String jid);
    // 培训班参加人员
    public native boolean RequestTrainList(String traincode);
    public native boolean IsRunning();
    public native void Cancel();
    public native boolean IsRefresh();
    public native boolean IsEnd();
    public native boolean getRecentContacts();
    public native boolean addRecentContact(TContactsItem item);
    public native boolean isAdded(TContactsItem item);
    public native boolean QuickSearch(String search);
    public native boolean Search(String search);
    

	private ArrayList<TContactsItem> mItems;
	public int size() {
		return mItems.size();
	}
	/**
	 * Any index outside 0..size()-1 logs a warning and returns null.
	 */
	public TContactsItem get(int nIndex) {
		TContactsItem pRet = null;
		try {
			pRet = mItems.get(nIndex);
		} catch(IndexOutOfBoundsException e) {
			Log.w(TAG, "TContactsItem get error. "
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
	private native boolean GetItem(int nIndex, TContactsItem pItem);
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
    			// Example: with 30 contacts held, 50 natively after RequestMore and no refresh,
    			// entries 30 to 49 are fetched into fresh items.
    			int from = mItems.size();
    			int to = GetItemCount();
    			if(IsRefresh() == true) {
    				mItems.clear();
    				from = 0;
    			}
    			for(int i = from; i < to; i++) {
    				TContactsItem tmp = new TContactsItem();
    				// Entries for which GetItem returns false are skipped, so the list can end up
    				// shorter than the native count.
    				if(GetItem(i, tmp) == true)
    					mItems.add(tmp);
    			}
    			// A finish code of 100 updates the list without notifying the listener.
    			if(msg.arg1 != 100 && m_pListener1 != null)
    				m_pListener1.OnUpdateDataFinish(msg.arg1);
    		} break;
    		default:
    			Log.e(TAG, "[ CMContacts handleMessage ] Unknown type: "
    						+ msg.what);
    		}
    	}
    };
    private native void nativeConstructor(Object weak_this);
    private native void nativeDestructor();
    /**
     * The listener is stored for the handler only; unlike SetListener, this constructor does not
     * hand it to native code.
     */
    public CMContacts(IMCommon.IMUpdateDataListener pListener) {
    	mItems = new ArrayList<TContactsItem>();
    	m_pListener1 = pListener;
    	nativeConstructor(new WeakReference<CMContacts>(this));
    }
    
    /**
     * Builds only the item list; nativeConstructor is not called.
     */
    protected CMContacts(int nativeObj) {
    	mItems = new ArrayList<TContactsItem>();
    }
    @Override
    protected void finalize() throws Throwable {
    	nativeDestructor();
    }
    protected int mNativeObj = 0;
    private int mJniData = 0;
	/**
	 * Recovers the instance from the weak reference and posts the event to the main-thread
	 * handler. After collection, the event is logged and dropped.
	 */
	private static void callback(Object obj_ref, int what, int arg1, int arg2) {
		CMContacts pObj = ((WeakReference<CMContacts>) obj_ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMContacts obj from callback is null");
			return;
		}
		Message m = pObj.mHandler.obtainMessage(what, arg1, arg2, null);
		pObj.mHandler.sendMessage(m);
	}
	
	
}
