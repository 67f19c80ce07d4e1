/*
 * Exposes one shared native-backed list of undone items and reports its progress and completion on
 * the main thread. GetInstance creates the object once, which also creates its native counterpart
 * with a weak reference back to it. Native events come in through the static callback and are
 * posted to a main-looper Handler. On finish, items from mReadCount up to GetItemCount() are
 * copied into mItems, or all of them after a refresh, before the listener is called.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMUnDone {
    private static final String TAG = "CMUnDone-Java";
    /**
     * The first call creates the instance and its native object, and later calls return that same
     * object. Because gCMUnDone keeps it reachable, its finalize and nativeDestructor do not run
     * while the field holds it.
     */
    public static CMUnDone GetInstance() {
        if (gCMUnDone == null) {
            gCMUnDone = new CMUnDone();
        }
        return gCMUnDone;
    }

    protected int mNativeObj =0;
    private int mJniData = 0;

    protected IMUpdateDataListener m_pListener1 = null;

    protected CMUnDone() {
        nativeConstructor(new WeakReference(this));
    }

    protected CMUnDone(int nObj) {

    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public int size() {
        return mItems.size();
    }

    /**
     * An out-of-range index gives null and a logged warning, not an exception.
     */
    public TUnDoneItem get(int nIndex) {
        TUnDoneItem pRet = null;
        try {
            pRet = mItems.get(nIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "TUnDoneItem get error. " + nIndex + " of " + size());
        }
        return pRet;
    }

    public native boolean Refresh(TUnDoneItem pItem);
    public native boolean Update(TUnDoneItem pItem);

    public native void Remove(int nIndex);

    public native boolean IsRunning();
    public native boolean IsEnd();
    public native boolean IsRefresh();
    public native boolean RequestMore();
    public native void SetRequestType(int nType);

    public native boolean GetUnDone();

    public native void Cancel();

    public native void nativeSetListener(Object pListener);
    public void SetListener(IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeSetListener(m_pListener1);
    }

    private native void nativeConstructor(Object ref);
    private native void nativeDestructor();

    private native boolean GetItem(int nIndex, TUnDoneItem pItem);
    private native int  GetItemCount();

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
                int nIndex = mReadCount;
                int nItemCount = GetItemCount();
                // A refresh rebuilds from 0. Otherwise items from the last native index read up to
                // GetItemCount() are appended.
                if (IsRefresh()) {
                    mItems.clear();
                    nIndex = 0;
                }
                for (int i = nIndex;i < nItemCount; i ++) {
                    TUnDoneItem pItem = new TUnDoneItem();
                    if (GetItem(i, pItem)) {
                        mItems.add(pItem);
                    }
                }
                // The max keeps the read position from falling back when the native count shrinks.
                // For example, a start of 12 with a count of 9 copies nothing and leaves
                // mReadCount at 12.
                mReadCount = Math.max(nIndex, nItemCount);
                // A result of 100, IMCommon.TResult.ESuccessCache, refreshes mItems silently, with
                // no finish call to the listener.
                if(msg.arg1!=100){
                    if(m_pListener1!=null){
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }
                }
            }else{
                Log.e(TAG,"[ CMUnDone handleMessage ] Unknown type: " + msg.what);
            }
        }
    };

    /**
     * Turns a native event into a main-thread message, with what = nType, arg1 = result and arg2 =
     * arg1. It does nothing but log if the weak reference has already been cleared.
     */
    private static void callback(Object ref, int nType, int result, int arg1) {
        CMUnDone pObj = (CMUnDone) ((WeakReference) ref).get();
        if(pObj == null) {
            Log.e(TAG, "CMUnDone obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(nType, result, arg1, null);
		pObj.mHandler.sendMessage(m);
    }

    private ArrayList<TUnDoneItem> mItems = new ArrayList<TUnDoneItem>();
    // Native index up to which items have been read into mItems.
    private int mReadCount = 0;

    /**
     * Holds the shared instance created by GetInstance; it starts as null until the first call.
     */
    private static CMUnDone gCMUnDone = null;
}
