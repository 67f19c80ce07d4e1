/*
 * Wraps a training audit record held in native code and lets the caller approve or reject it
 * through Audit, with results delivered to a single result listener. Field access and the Refresh,
 * Update and Audit requests are native calls on the inherited mNativeObj handle. The public
 * constructor, and the protected one when given a nonzero handle, pass nativeConstructor a weak
 * reference to this instance; the static callback turns events into messages on a main-looper
 * Handler, which calls the listener from SetListener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TTrainAuditItem extends CMItem {
    private static final String TAG = "TTrainAuditItem-Java";

    private int mJniData = 0;

    protected IMCommon.IMSimpleResultListener m_pListener1 = null;

    public TTrainAuditItem(){
        super(0);
        nativeConstructor(new WeakReference<TTrainAuditItem>(this));
    }
    /**
     * A nonzero handle is stored and then nativeConstructor is given a weak reference to this
     * instance; with 0 neither step happens and the handle stays 0.
     */
    protected TTrainAuditItem(int nativeObj){
        super(0);
        if(nativeObj != 0){
            this.mNativeObj = nativeObj;
            nativeConstructor(new WeakReference<TTrainAuditItem>(this));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    private native void nativeConstructor(Object weakThis);
    private native void nativeDestructor();

    public native void nativeSetListener(Object pListener1);
    /**
     * Keeps the listener for mHandler and passes it to native code; with null, request-finished
     * events are dropped on delivery.
     */
    public void SetListener(IMCommon.IMSimpleResultListener pListener1)  {
        m_pListener1 = pListener1;
        nativeSetListener(pListener1);
    }

    public native void Cancel();

    public native boolean Refresh();

    public native boolean Update();

    public native boolean Audit(boolean bPass, String strReason);
    @Override
    public native CMItem Clone();

    public native String GetApplyID();

    public native String GetApplyTitle();

    public native String GetApplicantID();

    public native String GetApplicantDep();

    public native String GetApplicantName();

    public native String GetApplyTime();

    public native String GetAppliedTime();
    public  native int GetState();

    public native String GetRejectReason();
    @Override
    public native String GetFlag();

    public native TTrainAuditItem CopyFromTTrainAuditItem(TTrainAuditItem pSrc);

    public native boolean SetApplyID(String strID);

    public native boolean SetApplyTitle(String strTitle);

    public native boolean SetApplicantID(String strID);

    public native boolean SetApplicantDep(String strDep);

    public native boolean SetApplicantName(String strName);

    public native boolean SetApplyTime(String strTime);

    public native boolean SetAppliedTime(String strTime);

    public native boolean SetState(int nVal);

    public native boolean SetRejectReason(String strReason);

    @Override
    public native boolean SetFlag(String strFlag);

    /**
     * Drops the event with a log line if the instance has been collected; otherwise posts type,
     * param1 and param2 as what, arg1 and arg2 to the main thread.
     */
    private static void callback(Object weakThis, int type, int param1, int param2)
    {
        TTrainAuditItem pObj = ((WeakReference<TTrainAuditItem>)weakThis).get();
        if (pObj == null) {
            Log.e(TAG, "TTrainAuditItem obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(type, param1, param2, null);
        pObj.mHandler.sendMessage(m);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only type 3 is handled, calling OnRequestFinish with arg1; types 1 and 2, which the
            // apply and sign-in items treat as update progress and finish, are logged as unknown
            // here.
            switch(msg.what){
                case 3: // request finished
                    if (m_pListener1 != null) {
                        m_pListener1.OnRequestFinish(msg.arg1);
                    }
                    break;
                default:
                    Log.e(TAG, "[ TTrainAuditItem handleMessage ] Unknown type: " +  msg.what);
                    break;
            }
        }
    };
}
