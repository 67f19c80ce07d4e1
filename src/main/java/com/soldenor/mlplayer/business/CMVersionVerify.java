/*
 * Wraps a native version check. Its version node, version code, force-update flag and download URL
 * are read and written through native accessors. The listener is given at construction, and native
 * events reach it through the static callback and a main-looper Handler. Unlike the list classes,
 * every finish result is passed on unchanged, and no data is copied into Java fields.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;

public class CMVersionVerify {
    private static final String TAG = "CMVersionVerify-Java";

    /**
     * The listener is stored before nativeConstructor runs, so the field is already set for any
     * event that follows construction.
     */
    public CMVersionVerify(IMUpdateDataListener pListener) {
        m_pListener1 = pListener;
        nativeConstructor(new WeakReference(this));
    }

    protected CMVersionVerify(int nObj) {

    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native void GetVersionMsg();

    public native boolean SetVerNode(String strVerNode);
    public native boolean SetVerCode(String strVerCode);

    public native String GetVerNode();
    public native String GetVerCode();

    public native boolean SetForceUpdate(boolean bForceUpdate);
    public native boolean SetDownUrl(String strDownUrl);

    public native boolean GetForceUpdate();
    public native String  GetDownUrl();

    public native void Cancel();

    protected IMUpdateDataListener m_pListener1 = null;

    protected int mNativeObj =0;
    private int mJniData = 0;

    private native void nativeConstructor(Object ref);
    private native void nativeDestructor();

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                //1 progress update
                if(m_pListener1!=null){
                    m_pListener1.OnUpdateDataProgress(msg.arg1);
                }
            }else if(msg.what==2){
                // Every finish result goes to the listener, including 100, which the list classes
                // hold back.
                if(m_pListener1!=null){
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
            }else{
                Log.e(TAG,"[ CMVersionVerify handleMessage ] Unknown type: " + msg.what);
            }
        }
    };

    /**
     * Posts the event to the main thread with what = nType, arg1 = result and arg2 = arg1. If the
     * object has been collected, the event is dropped after logging.
     */
    private static void callback(Object ref, int nType, int result, int arg1) {
        CMVersionVerify pObj = (CMVersionVerify) ((WeakReference) ref).get();
        if(pObj == null) {
            Log.e(TAG, "CMVersionVerify obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(nType, result, arg1, null);
		pObj.mHandler.sendMessage(m);
    }
}
