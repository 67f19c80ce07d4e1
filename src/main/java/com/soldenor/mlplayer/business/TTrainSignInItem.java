/*
 * Wraps a training sign-in record held in native code, with SignInTrain, Refresh, RequestInfo and
 * Update run as native calls on mNativeObj. The public constructor gives nativeConstructor a weak
 * reference to this object, and the static callback turns each event into a message on a
 * main-looper Handler that calls the update listener for types 1 and 2 and the result listener for
 * type 3.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class TTrainSignInItem {
    private static final String TAG = "TTrainSignInItem-Java";

    protected int mNativeObj = 0;
    private int mJniData = 0;

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;

    /**
     * Because mHandler is a field initializer it exists before nativeConstructor is called, so an
     * event posted during construction still has a queue.
     */
    public TTrainSignInItem(){
        nativeConstructor(new WeakReference<TTrainSignInItem>(this));
    }
    /**
     * Skips nativeConstructor, so no weak reference to this instance is passed on here.
     */
    protected TTrainSignInItem(int nativeObj){ mNativeObj = nativeObj; }
    @Override
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    private native void nativeConstructor(Object weakRef);
    private native void nativeDestructor();

    public native void nativeSetListener(Object pListener1, Object pListener2);
    /**
     * Listeners are kept in Java fields for mHandler and also passed to native code; mHandler
     * reads the fields at delivery time, so a null listener silently drops its events.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener1, IMCommon.IMSimpleResultListener pListener2)  {
        m_pListener1 = pListener1;
        m_pListener2 = pListener2;
        nativeSetListener(pListener1, pListener2);
    }

    public native void Cancel();

    public native boolean Refresh();

    public native boolean RequestInfo();
    //添加签到
    public native boolean SignInTrain();
    //更新信息
    public native boolean Update();

    public native String GetID();

    public native String GetTitle();

    public native String GetImageURL();

    public native boolean GetIsClassTeacher();

    public native String GetAddress();
    public native String GetTime();
    public native int GetMode();
    public native String GetSignInTime();
    public native String GetTrainID();
    public native int GetSignInNum();
    public native String GetFlag();
    public native TTrainSignInItem CopyFromTTrainSignInItem(TTrainSignInItem pSrc);

    public native boolean SetID(String strID);

    public native boolean SetTitle(String strTitle);

    public native boolean SetImageURL(String strImageURL);

    public native boolean SetIsClassTeacher(boolean bValue);

    public native boolean SetAddress(String strValue);
    public native boolean SetTime(String strValue);

    public native boolean SetMode(int nValue);

    public native boolean SetSignInTime(String strValue);
    public native boolean SetTrainID(String strID);
    public native boolean SetSignInNum(int nValue);
    public native boolean SetFlag(String strFlag);

    /**
     * If the weak reference has been cleared the event is logged and lost; otherwise what=type,
     * arg1=param1 and arg2=param2 are queued for the main thread.
     */
    private static void callback(Object weakThis, int type, int param1, int param2)
    {
        TTrainSignInItem pObj = ((WeakReference<TTrainSignInItem>)weakThis).get();
        if (pObj == null) {
            Log.e(TAG, "TTrainSignInItem obj from callback is null");
            return;
        }

        Message m = pObj.mHandler.obtainMessage(type, param1, param2, null);
        pObj.mHandler.sendMessage(m);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Listeners get only arg1; for example type 1 with param1 40 becomes
            // OnUpdateDataProgress(40) on m_pListener1.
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
                // Unknown types are logged and ignored.
                default:
                    Log.e(TAG, "[ TTrainSignInItem handleMessage ] Unknown type: " +  msg.what);
                    break;
            }
        }
    };
}
