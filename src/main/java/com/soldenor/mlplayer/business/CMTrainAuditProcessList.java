/*
 * Keeps a Java-side copy of a list held by a native object and passes native progress and
 * completion events to one listener. The constructor hands the native side a weak reference to
 * this object, and the static callback turns each event into a message for a Handler on the main
 * looper, so listener calls and list updates run on the main thread. On a finish message, the
 * handler first rebuilds or extends mItems from the native items and only then calls the listener.
 * As a result, size() and get() already show the new data inside OnUpdateDataFinish.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMTrainAuditProcessList {
    private static final String TAG = "CMTrainAuditProcessList-Java";

    protected int mNativeObj =0;
    private int mJniData = 0;

    protected IMUpdateDataListener m_pListener1 = null;

    public CMTrainAuditProcessList() {
        nativeConstructor(new WeakReference(this));
    }

    protected CMTrainAuditProcessList(int nObj) {

    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public int size() {
        return mItems.size();
    }

    /**
     * An index outside 0..size()-1, such as 5 on a 3-item list, is logged as a warning, and the
     * method returns null instead of throwing.
     */
    public TTrainAuditProcessItem get(int nIndex) {
        TTrainAuditProcessItem pRet = null;
        try {
            pRet = mItems.get(nIndex);
        } catch (IndexOutOfBoundsException e) {
            Log.w(TAG, "TTrainAuditProcessItem get error. " + nIndex + " of " + size());
        }
        return pRet;
    }

    public native boolean Refresh(TTrainAuditProcessItem pItem);
    public native boolean Update(TTrainAuditProcessItem pItem);
    public native boolean IsRefresh();

    public native void Remove(int nIndex);

    public native boolean IsRunning();
    public native boolean IsEnd();
    public native boolean RequestMore();
    public native void SetRequestType(int nType);

    public native boolean RequesList(String keyword, String type);

    public native void Cancel();

    public native void nativeSetListener(Object pListener);
    /**
     * The listener is kept in a field because the Java handler calls it directly, and it is also
     * passed to the native side.
     */
    public void SetListener(IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeSetListener(m_pListener1);
    }

    private native void nativeConstructor(Object ref);
    private native void nativeDestructor();

    private native TTrainAuditProcessItem GetItem(int nIndex);
    private native boolean GetItem(int nIndex, TTrainAuditProcessItem pItem);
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
                int nIndex = mItems.size();
                // Appending starts at the number of items already held. With 10 held and 15
                // native, indices 10..14 are copied. A refresh clears the list and starts at 0
                // instead.
                int nItemCount = GetItemCount();
                if (IsRefresh()) {
                    mItems.clear();
                    nIndex = 0;
                }
                for (int i = nIndex;i < nItemCount; i ++) {
                    mItems.add(GetItem(i));
                }
                // A result of 100, the value of IMCommon.TResult.ESuccessCache, still updates
                // mItems but skips OnUpdateDataFinish.
                if(msg.arg1!=100){
                    if(m_pListener1!=null){
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }
                }
            }else{
                Log.e(TAG,"[ CMTrainAuditProcessList handleMessage ] Unknown type: " + msg.what);
            }
        }
    };

    /**
     * obtainMessage maps nType to what, result to arg1 and arg1 to arg2, and sendMessage moves
     * handling to the main thread. If the object has already been collected, the event is logged
     * and dropped.
     */
    private static void callback(Object ref, int nType, int result, int arg1) {
        CMTrainAuditProcessList pObj = (CMTrainAuditProcessList) ((WeakReference) ref).get();
        if(pObj == null) {
            Log.e(TAG, "CMTrainAuditProcessList obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(nType, result, arg1, null);
		pObj.mHandler.sendMessage(m);
    }

    private ArrayList<TTrainAuditProcessItem> mItems = new ArrayList<TTrainAuditProcessItem>();
}
