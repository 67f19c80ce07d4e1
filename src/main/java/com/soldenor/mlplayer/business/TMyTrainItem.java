/*
 * Java handle to a native training record whose fields (title, state, description, address, room
 * credentials, teacher, schedule and more) are accessed through JNI. It also runs native
 * operations such as Refresh, RequestInfo, Update, Vacate and Cancel. Native code reports events
 * through the static callback, which resolves the weak self-reference and posts a Message to a
 * main-looper Handler. That Handler calls the listeners stored by SetListener, so listener methods
 * run on the main thread. An event handled before a listener is set is dropped, so SetListener
 * belongs before starting an operation.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class TMyTrainItem extends CMItem {
    private static final String TAG = "TMyTrainItem-Java";

    private int mJniData = 0;

    /**
     * Field initializers, including mHandler, run before this body, so the Handler already exists
     * when native code gets the weak reference.
     */
    public TMyTrainItem() {
        super(0);
        nativeConstructor(new WeakReference<>(this));
    }

    /**
     * A 0 handle skips nativeConstructor, so no weak self-reference is handed to native code.
     */
    protected TMyTrainItem(int obj) {
        super(0);
        if (obj != 0) {
            mNativeObj = obj;

            nativeConstructor(new WeakReference<>(this));
        }
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;
    /**
     * mHandler reads these fields when each message is handled, not when it is posted, so
     * replacing a listener also redirects messages already queued.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMSimpleResultListener pSimpleResultListener) {
        m_pListener1 = pUpdateDataListener;
        m_pListener2 = pSimpleResultListener;
        nativeSetListener(pUpdateDataListener, pSimpleResultListener);
    }

    public native void nativeSetListener(Object pUpdateDataListener, Object pSimpleResultListener);

    public native String GetTitle();
    public native int GetState();
    public native String GetIcon();

    public native boolean SetTitle(String title);
    public native boolean SetState(int state);
    public native boolean SetIcon(String icon);

    public native boolean SetDesc(String desc);
    public native boolean SetAddress(String address);
    public native boolean SetRemark(String remark);
    public native String GetDesc();
    public native String GetAddress();
    public native String GetRemark();

    public native String GetID();
    public native boolean GetIsVacated();
    public native boolean GetIsClassTeacher();
    public native boolean GetEnableVacate();
    public native boolean GetSurveyShow();

    public native boolean SetID(String id);
    public native boolean SetIsVacated(boolean isVacated);
    public native boolean SetIsClassTeacher(boolean isClassTeacher);
    public native boolean SetEnableVacate(boolean enableVacate);
    public native boolean SetSurveyShow(boolean surveyShow);

    public native String GetTrainTime();
    public native String GetClassTeacherName();
    public native String GetTrainNumber();
    public native int GetUserCount();
    public native String GetMode();
    public native String GetTabList();

    public native boolean SetTrainTime(String trainTime);
    public native boolean SetClassTeacherName(String classTeacherName);
    public native boolean SetTrainNumber(String trainNumber);
    public native boolean SetUserCount(int userCount);
    public native boolean SetMode(String mode);
    public native boolean SetTabList(String tabList);

    public native String GetRoomJID();
    public native String GetRoomID();
    public native String GetRoomPwd();

    public native boolean SetRoomJID(String roomJID);
    public native boolean SetRoomID(String roomID);
    public native boolean SetRoomPwd(String roomPwd);

    public native TMyTrainItem CopyFromTMyTrainItem(TMyTrainItem pItem);
    public native CMItem Clone();

    public native void Cancel();
    public native boolean Vacate(String reason);
    public native boolean Refresh();
    public native boolean RequestInfo();
    public native boolean Update();

    /**
     * mThis_ref must be a WeakReference to a TMyTrainItem, or the cast throws ClassCastException.
     * If the wrapper was already collected, the event is logged and dropped. Otherwise msg becomes
     * Message.what, wparam becomes arg1 and lparam becomes arg2, and the message is queued for the
     * main thread instead of being handled on the calling thread.
     */
    private static void callback(Object mThis_ref, int msg, int wparam, int lparam) {
        @SuppressWarnings("unchecked") TMyTrainItem pObj = ((WeakReference<TMyTrainItem>) mThis_ref).get();
        if (pObj == null) {
            Log.e(TAG, "TMyTrainItem obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(msg, wparam, lparam, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    /**
     * Bound to the main looper. As an anonymous inner class it holds a reference to this item, so
     * queued messages keep the item reachable until they are handled.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // arg2 is not used by any case here. For example, callback(ref, 2, 100, 0) ends in
            // OnUpdateDataFinish(100). A missing listener drops the event silently, while an
            // unknown what is only logged.
            int arg1_int = msg.arg1;

            // 1: update progress, 2: update finished, 3: request finished
            switch (msg.what) {
                case 1:
                    if (m_pListener1 != null) {
                        m_pListener1.OnUpdateDataProgress(arg1_int);
                    }
                    break;
                case 2:
                    if (m_pListener1 != null) {
                        m_pListener1.OnUpdateDataFinish(arg1_int);
                    }
                    break;

                case 3:
                    if (m_pListener2 != null) {
                        m_pListener2.OnRequestFinish(arg1_int);
                    }
                    break;
                default:
                    Log.e(TAG, "[ TMyTrainItem handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    private native void nativeConstructor(Object o);
    private native void nativeDestructor();
}
