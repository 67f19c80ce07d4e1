/*
 * Provides a native-backed course or browse item. It has accessors for its metadata, plus
 * asynchronous operations whose progress, finish and rating results come back to two listeners.
 * The object registers a weak reference with native code so events can find it without keeping it
 * alive. The static callback posts each event to a main-looper Handler, which calls either the
 * update listener or the rating listener depending on the message type. SetListener must be called
 * before starting an operation for its events to be delivered, because the handler drops events
 * that have no listener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.soldenor.mlplayer.business.IMCommon.IMRatingListener;
import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;

import java.lang.ref.WeakReference;

public class TBrowserItem extends CMItem {
    private static final String TAG = "TBrowserItem-Java";
    public TBrowserItem() {
        super(0);
        nativeConstructor(new WeakReference(this));
    }

    /**
     * Passes 0 to CMItem and then stores nObj in the inherited mNativeObj itself, registering a
     * weak reference only when nObj is non-zero. With nObj of 0, no nativeConstructor call is
     * made, so no callback is registered.
     */
    protected TBrowserItem(int nObj) {
        super(0);
        if (nObj != 0) {
            mNativeObj = nObj;
            nativeConstructor(new WeakReference(this));
        }
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetUrl();
    public native boolean SetUrl(String Url);

    public native String GetTag();
    public native boolean SetTag(String Tag);

    public native int GetVC();
    public native boolean SetVC(int VC);

    public native int GetPV();
    public native boolean SetPV(int PV);

    public native String GetThumbs();
    public native boolean SetThumbs(String Thumbs);

    public native int GetCommentcount();
    public native boolean SetCommentcount(int Commentcount);

    public native int GetCoursewarecount();
    public native boolean SetCoursewarecount(int Coursewarecount);

    public native String GetBrief();
    public native boolean SetBrief(String Brief);

    public native boolean GetEnablecomment();
    public native boolean SetEnablecomment(boolean Enablecomment);

    public native boolean GetEnablerating();
    public native boolean SetEnablerating(boolean Enablerating);

    public native String GetFavoritedate();
    public native boolean SetFavoritedate(String Favoritedate);

    public native int GetModel();
    public native boolean SetModel(int Model);

    public native String GetPubdate();
    public native boolean SetPubdate(String Pubdate);

    public native boolean GetIsRated();
    public native boolean SetIsRated(boolean IsRated);

    public native String GetMarkID();
    public native boolean SetMarkID(String MarkID);

    public native String GetMarkTitle();
    public native boolean SetMarkTitle(String MarkTitle);

    public native String GetMarkPicUrl();
    public native boolean SetMarkPicUrl(String MarkPicUrl);

    public native boolean GetEnabledownload();
    public native boolean SetEnabledownload(boolean Enabledownload);

    public native boolean GetIsHeadItem();
    public native boolean SetIsHeadItem(boolean isHeadItem);

    public native boolean GetMyCompany();
    public native boolean SetMyCompany(boolean isMyCompany);

    public native CMItem Clone();

    public native TBrowserItem CopyFromTBrowserItem(TBrowserItem pSrc);

    public native void Cancel();

    public native boolean Rating();
    public native boolean RatingCourseinfo();

    public native boolean Update();

    public native boolean Refresh();

    public native boolean SendComment(String strComment, boolean bToldTeacher);

    public native String GetLargeimage();
    public native boolean SetLargeimage(String Largeimage);

    protected IMUpdateDataListener m_pListener1 = null;

    protected IMRatingListener m_pListener2 = null;

    private int mJniData = 0;

    public native void nativeSetListener(Object pListener1, Object pListener2);
    /**
     * Both listeners are kept for the handler and handed to native code. Either may be null, and
     * events meant for a null listener are dropped in handleMessage.
     */
    public void SetListener(IMUpdateDataListener pListener1, IMRatingListener pListener2) {
        m_pListener1 = pListener1;
        m_pListener2 = pListener2;
        nativeSetListener(m_pListener1, m_pListener2);
    }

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
                if(m_pListener1!=null){
                    m_pListener1.OnUpdateDataFinish(msg.arg1);
                }
            }else if(msg.what==6){
                if(m_pListener2!=null){
                    m_pListener2.OnRating(msg.arg1,msg.arg2);
                }
            }else {
                Log.e(TAG,"[ TBrowserItem handleMessage ] Unknown type: " + msg.what);
            }
        }
    };

    /**
     * Maps nType to what, result to arg1 and arg1 to arg2, so a rating event's key travels in
     * arg2. If the item has already been collected, the event is logged and discarded.
     */
    private static void callback(Object ref, int nType, int result, int arg1) {
        TBrowserItem pObj = (TBrowserItem) ((WeakReference) ref).get();
        if(pObj == null) {
            Log.e(TAG, "TBrowserItem obj from callback is null");
            return;
        }
        Message m = pObj.mHandler.obtainMessage(nType, result, arg1, null);
		pObj.mHandler.sendMessage(m);
    }
}
