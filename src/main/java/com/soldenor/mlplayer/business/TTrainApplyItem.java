/*
 * Wraps a training application record held in native code and relays native events to Java
 * listeners. Field access and the Apply, CancelApply, Refresh, RequestInfo and Update requests are
 * native calls on mNativeObj. The public constructor gives nativeConstructor a weak reference to
 * this object, the static callback turns events into messages on a main-looper Handler, and that
 * Handler calls the listeners stored by SetListener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TTrainApplyItem {
    private static final String TAG = "TTrainApplyItem-Java";

    protected  int mNativeObj = 0;
    private int mJniData = 0;

    /**
     * Read by mHandler when a message is delivered, not when it is posted, so a listener swapped
     * in between gets the event.
     */
    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    /**
     * mHandler is a field initializer and so already exists when this body runs, which lets an
     * event arriving during nativeConstructor be queued.
     */
    public TTrainApplyItem(){
        nativeConstructor(new WeakReference<TTrainApplyItem>(this));
    }
    /**
     * Skips nativeConstructor, so no weak reference to this instance is handed to native code
     * here.
     */
    protected TTrainApplyItem(int nativeObj){ mNativeObj = nativeObj; }
    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object weakThis);
    private native void nativeDestructor();

    public native void nativeSetListener(Object pListener1, Object pListener2);
    /**
     * Stores both listeners for mHandler and also passes them to native code; either may be null,
     * in which case its events are ignored on delivery.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener1, IMCommon.IMSimpleResultListener pListener2)  {
        m_pListener1 = pListener1;
        m_pListener2 = pListener2;
        nativeSetListener(pListener1, pListener2);
    }

    public native void Cancel();

    public native boolean Refresh();

    public native boolean RequestInfo();
    public native boolean Update();
    public native String GetID();
    public native String GetTitle();
    public native String GetDesc();
    public native String GetValidTime();
    public native String GetImageURL();
    public native boolean GetNeedAudit();

    public native int GetAppliedNum();
    public native int GetEnableApply();
    public native int GetEnableReview();
    public native int GetEnableCancelApply();

    public native boolean Apply();
    public native boolean CancelApply();
    public native boolean GetIsTeacher();
    public native String GetTrainID();
    public native String GetTrainTime();
    public native String GetAddress();
    public native String GetClassTeacherName();
    public native String GetPlanPerson();
    public native String GetAppliedTime();
    public native String GetApplyTime();
    public native int GetIsPass();
    public native String GetFlag();
    public native TTrainApplyItem CopyFromTTrainApplyItem(TTrainApplyItem pSrc);
    public native boolean SetID(String strID);

    public native boolean SetTitle(String strTitle);

    public native boolean SetDesc(String strDesc);

    public native boolean SetValidTime(String strValidTime);

    public native boolean SetImageURL(String strImageURL);

    public native boolean SetNeedAudit(boolean value);

    public native boolean SetAppliedNum(int value);

    public native boolean SetEnableApply(int value);

    public native boolean SetEnableReview(int value);

    public native boolean SetEnableCancelApply(int value);

    public native boolean SetIsTeacher(boolean bValue);

    public native boolean SetTrainID(String strTrainID);

    public native boolean SetTrainTime(String strValue);

    public native boolean SetAddress(String strValue);

    public native boolean SetClassTeacherName(String strValue);

    public native boolean SetPlanPerson(String strValue);
    public native boolean SetAppliedTime(String strValue);

    public native boolean SetApplyTime(String strValue);
    public native boolean SetIsPass(int value);
    public native boolean SetFlag(String strFlag);

    /**
     * Looks up the instance through the weak reference; if it has been collected the event is
     * logged and dropped. Otherwise type becomes msg.what, param1 arg1 and param2 arg2, and the
     * message is queued for the main thread, so listeners run there later rather than inside this
     * call.
     */
    private static void callback(Object weakThis, int type, int param1, int param2)
    {
        TTrainApplyItem pObj = ((WeakReference<TTrainApplyItem>)weakThis).get();
        if (pObj == null) {
            Log.e(TAG, "TTrainApplyItem obj from callback is null");
            return ;
        }

        Message m = pObj.mHandler.obtainMessage(type, param1, param2, null);
        pObj.mHandler.sendMessage(m);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only arg1 reaches the listeners; param2 rides in arg2 but is not read. For example
            // type 2 with param1 0 calls OnUpdateDataFinish(0) on m_pListener1, while type 3 goes
            // to m_pListener2.
            switch(msg.what){
                case 1: // update progress
                    if (m_pListener1 != null) {
                        m_pListener1.OnUpdateDataProgress(msg.arg1);
                    }
                    break;
                case 2: // update finished
                    if (m_pListener1 != null) {
                        m_pListener1.OnUpdateDataFinish(msg.arg1);
                    }
                    break;
                case 3: // request finished
                    if (m_pListener2 != null) {
                        m_pListener2.OnRequestFinish(msg.arg1);
                    }
                    break;
                // Any other type is logged and otherwise ignored.
                default:
                    Log.e(TAG, "[ TTrainApplyItem handleMessage ] Unknown type: " +  msg.what);
                    break;
            }
        }
    };
}
