/*
 * Java handle for a native class record: its fields live on the native side, and each getter,
 * setter, copy, clone and CommitStar call crosses JNI. Construction registers a weak
 * self-reference with native code, and finalization calls nativeDestructor. SetListener mirrors
 * both listeners into inherited fields before handing them to native code.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class TClassItem extends TBrowserItem {
    private static final String TAG = "TClassItem-Java";

    private int mJniData = 0;

    /**
     * Passes 0 to the superclass, then registers a WeakReference to itself, so native code can
     * reach this object without keeping it from being collected.
     */
    public TClassItem() {
        super(0);
        nativeConstructor(new WeakReference<>(this));
    }

    /**
     * Wraps an existing native object. With obj equal to 0, nativeConstructor is skipped, so no
     * self-reference is registered.
     */
    protected TClassItem(int obj) {
        super(0);
        if (obj != 0) {
            mNativeObj = obj;

            nativeConstructor(new WeakReference<>(this));
        }
    }

    /**
     * Runs on the garbage collector's finalizer thread once the wrapper is unreachable, for either
     * constructor.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * Stores both listeners in inherited fields as well as passing them to native code, so this
     * wrapper keeps them strongly reachable.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMRatingListener pRatingListener) {
        m_pListener1 = pUpdateDataListener;
        m_pListener2 = pRatingListener;
        nativeSetListener(pUpdateDataListener, pRatingListener);
    }

    public native void nativeSetListener(Object pUpdateDataListener, Object pRatingListener);

    public native String GetTrainID();
    public native int GetStarCount();
    public native String GetCommonStar();
    public native String GetCredit();
    public native String GetSpecialtopic();
    public native String GetLaststudydate();
    public native int GetStudyduration();
    public native int GetMyStar();
    public native int GetStudyprogress();
    public native boolean GetIsFav();

    public native boolean SetTrainID(String trainID);
    public native boolean SetStarCount(int starCount);
    public native boolean SetCommonStar(String commonStar);
    public native boolean SetCredit(String credit);
    public native boolean SetSpecialtopic(String specialtopic);
    public native boolean SetLaststudydate(String laststudydate);
    public native boolean SetStudyduration(int studyduration);
    public native boolean SetMyStar(int myStar);
    public native boolean SetStudyprogress(int studyprogress);
    public native boolean SetIsFav(boolean isFav);

    public native TClassItem CopyFromTClassItem(TClassItem pItem);

    public native CMItem Clone();

    public native boolean CommitStar(int myStar);

    private native void nativeConstructor(Object o);
    private native void nativeDestructor();
}
