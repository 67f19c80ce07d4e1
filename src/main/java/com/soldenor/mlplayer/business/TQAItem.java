/*
 * Java handle to a native question-and-answer record (question text, images, category, questioner,
 * counts and flags). It also performs native actions: answering with or without an attachment
 * path, following the question, refreshing, requesting info, updating and cancelling. Results come
 * back through the static callback, which looks up this object via its weak reference and posts a
 * Message to a main-looper Handler. The Handler routes update events to the first listener,
 * request completion to the second and rating results to the third, all stored by SetListener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class TQAItem extends CMItem {
    private static final String TAG = "TQAItem-Java";

    private int mJniData = 0;

    /**
     * mHandler and the listener fields are initialized before this body runs, so both exist before
     * native code receives the weak self-reference.
     */
    public TQAItem() {
        super(0);
        nativeConstructor(new WeakReference<>(this));
    }

    /**
     * A 0 handle skips nativeConstructor, leaving no weak self-reference with native code.
     */
    protected TQAItem(int obj) {
        super(0);
        if (obj != 0) {
            mNativeObj = obj;

            nativeConstructor(new WeakReference<>(this));
        }
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native boolean SetTrainid(String trainid);
    public native boolean SetQuestion(String question);
    public native boolean SetThumburl(String thumburl);
    public native boolean SetPic_url(String pic_url);
    public native boolean SetQcategoryid(String qcategoryid);
    public native boolean SetQcategorytitle(String qcategorytitle);
    public native boolean SetQuestioner_fullname(String questioner_fullname);
    public native boolean SetQuestioner_icon(String questioner_icon);
    public native boolean SetQuestioner_username(String questioner_username);
    public native boolean SetPubdate(String pubdate);
    public native boolean SetAnswercount(int answercount);
    public native boolean SetPV(int PV);
    public native boolean SetVC(int VC);
    public native boolean SetValue(int value);
    public native boolean SetIsresolved(boolean isresolved);
    public native boolean SetIsanonymity(boolean isanonymity);
    public native boolean SetIsTop(boolean isTop);
    public native boolean SetAttention(int attention);

    public native String  GetTrainid();
    public native String  GetQuestion();
    public native String  GetThumburl();
    public native String  GetPic_url();
    public native String  GetQcategoryid();
    public native String  GetQcategorytitle();
    public native String  GetQuestioner_fullname();
    public native String  GetQuestioner_icon();
    public native String  GetQuestioner_username();
    public native String  GetPubdate();
    public native int     GetAnswercount();
    public native int     GetPV();
    public native int     GetVC();
    public native int     GetValue();
    public native boolean GetIsresolved();
    public native boolean GetIsanonymity();
    public native boolean GetIsTop();
    public native int     GetAttention();

    public native boolean AnswerQuestion(String answerContent, int parentid, String anonymityVal);
    public native boolean AnswerQuestion(String answerContent, int parentid, String anonymityVal, String attachmentPath);
    public native boolean AttentionQuestion();
    public native boolean Refresh();
    public native boolean RequestInfo();
    public native boolean Update();

    public native TQAItem CopyFromTQAItem(TQAItem pItem);
    public native CMItem Clone();

    protected IMCommon.IMUpdateDataListener m_pListener1 = null;
    protected IMCommon.IMSimpleResultListener m_pListener2 = null;
    protected IMCommon.IMRatingListener m_pListener3 = null;
    /**
     * Any of the three listeners may be null; the Handler checks each one before calling it, so
     * events for a null listener are dropped. The fields are read at handling time, so a newly set
     * listener also receives messages already queued.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pListener,
                            IMCommon.IMSimpleResultListener pSimpleResultListener,
                            IMCommon.IMRatingListener pRatingListener) {
        m_pListener1 = pListener;
        m_pListener2 = pSimpleResultListener;
        m_pListener3 = pRatingListener;
        nativeSetListener(pListener, pSimpleResultListener, pRatingListener);
    }

    public native void nativeSetListener(Object pListener, Object pSimpleResultListener,
                                         Object pRatingListener);

    /**
     * mThis_ref must be a WeakReference to a TQAItem, otherwise the cast throws. A collected
     * referent is logged and the event is dropped. Otherwise msg, wparam and lparam become what,
     * arg1 and arg2 of a Message handled on the main thread.
     */
    private static void callback(Object mThis_ref, int msg, int wparam, int lparam) {
        @SuppressWarnings("unchecked") TQAItem pObj = ((WeakReference<TQAItem>) mThis_ref).get();
        if (pObj == null) {
            Log.e(TAG, "TQAItem obj from callback is null");
        } else {
            Message m = pObj.mHandler.obtainMessage(msg, wparam, lparam, null);
            pObj.mHandler.sendMessage(m);
        }
    }

    /**
     * Bound to the main looper, so listener calls run on the main thread. The anonymous class
     * holds this item, so queued messages keep it reachable until they are handled.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            int arg1_int = msg.arg1;
            // Only case 6 uses arg2: callback(ref, 6, 3, 1) calls OnRating(3, 1), while
            // callback(ref, 1, 40, 0) calls OnUpdateDataProgress(40).
            int arg2_int = msg.arg2;

            // 1: update progress, 2: update finished, 3: request finished, 6: rating result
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

                case 6:
                    if (m_pListener3 != null) {
                        m_pListener3.OnRating(arg1_int, arg2_int);
                    }
                    break;

                default:
                    Log.e(TAG, "[ TQAItem handleMessage ] Unknown type: " + msg.what);
                    break;
            }
        }
    };

    private native void nativeConstructor(Object o);
    private native void nativeDestructor();

    public native void Cancel();
}
