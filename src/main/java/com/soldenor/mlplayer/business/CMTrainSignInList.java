/*
 * Mirrors a native sign-in list into mItems and reports progress and completion to one listener on
 * the main thread. Native events arrive through the static callback, carrying a weak reference to
 * this object, and are posted to a main-looper Handler. Finish messages copy native items into
 * newly created TTrainSignInItem objects through GetItem(i, pItem) before the listener is told.
 * Items that fail to copy are skipped, so mFetchedCount, not mItems.size(), records how far into
 * the native list the copy has reached.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMTrainSignInList {
    private static final String TAG = "CMTrainSignInList-Java";

    protected int mNativeObj =0;
    private int mJniData = 0;

    protected IMUpdateDataListener m_pListener1 = null;

    public CMTrainSignInList() {
        nativeConstructor(new WeakReference(this));
    }

    protected CMTrainSignInList(int nObj) {

    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public int size() {
        return mItems.size();
    }

    /**
     * Returns null with a logged warning for an index outside 0..size()-1, instead of throwing.
     */
    public TTrainSignInItem get(int nIndex) {
        TTrainSignInItem pRet = null;
        try {
            pRet = mItems.get(nIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "TTrainSignInItem get error. " + nIndex + " of " + size());
        }
        return pRet;
    }

    public native boolean Refresh(TTrainSignInItem pItem);
    public native boolean Update(TTrainSignInItem pItem);

    public native void Remove(int nIndex);

    public native boolean IsRunning();
    public native boolean IsEnd();
    public native boolean IsRefresh();
    public native boolean RequestMore();
    public native void SetRequestType(int nType);
    public native boolean RequestApplyListByTrainID(String strTrainID);
    public native boolean RequestTrainApplyList(String strTrainID);
    public native boolean RemoveSuccessItem(int nIndex);

    public native void Cancel();

    public native void nativeSetListener(Object pListener);
    /**
     * The handler reads the stored listener, while nativeSetListener hands the same object to the
     * native side.
     */
    public void SetListener(IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeSetListener(m_pListener1);
    }

    private native void nativeConstructor(Object ref);
    private native void nativeDestructor();

    private native boolean GetItem(int nIndex, TTrainSignInItem pItem);
    private native int GetItemCount();

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                //1 progress update
                if(m_pListener1!=null){
                    m_pListener1.OnUpdateDataProgress(msg.arg1);
                }
            }else if(msg.what==2){
                //2 finish update
                int nIndex = mFetchedCount;
                int nItemCount = GetItemCount();
                // A refresh rebuilds from index 0. Otherwise appending starts at the native count
                // already copied, e.g. 10 copied and 15 native fetches 10..14.
                if (IsRefresh()) {
                    mItems.clear();
                    nIndex = 0;
                }
                for (int i = nIndex;i < nItemCount; i ++) {
                    TTrainSignInItem pItem = new TTrainSignInItem();
                    // An index whose GetItem fails is left out, so mItems.size() can be smaller
                    // than the native count. The next append still starts from mFetchedCount.
                    if (GetItem(i, pItem)) {
                        mItems.add(pItem);
                    }
                }
                // Taking the larger value keeps the position from moving backward. If the copy
                // starts at 10 but the native count is now 8, the loop runs zero times and
                // mFetchedCount stays 10. After a refresh it becomes GetItemCount().
                mFetchedCount = Math.max(nIndex, nItemCount);
                // A result of 100, which is IMCommon.TResult.ESuccessCache, updates the items
                // without calling OnUpdateDataFinish.
                if(msg.arg1!=100){
                    if(m_pListener1!=null){
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }
                }
            }else{
                Log.e(TAG,"[ CMTrainSignInList handleMessage ] Unknown type: " + msg.what);
            }
        }
    };

    /**
     * Maps nType to what, result to arg1 and arg1 to arg2, then queues the message on the
     * main-looper handler. Events for an object that has already been collected are logged and
     * dropped.
     */
    private static void callback(Object ref, int nType, int result, int arg1) {
        CMTrainSignInList pObj = (CMTrainSignInList) ((WeakReference) ref).get();
        if(pObj == null) {
            Log.e(TAG, "CMTrainSignInList obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(nType, result, arg1, null);
		pObj.mHandler.sendMessage(m);
    }

    private ArrayList<TTrainSignInItem> mItems = new ArrayList<TTrainSignInItem>();
    /**
     * Native index up to which items have been copied. It starts at 0 and is updated only at the
     * end of each finish message.
     */
    private int mFetchedCount = 0;
}
