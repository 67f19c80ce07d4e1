/*
 * Java handle for a native courseware record covering download URL, file paths, check status,
 * validity time and learned and decompressed flags; these values live natively and are reached
 * through JNI accessors. The object registers a weak self-reference with native code when built
 * and destroys its native side in finalize. SetListener stores the update and rating listeners in
 * inherited fields before passing them on.
 */
package com.soldenor.mlplayer.business;

import java.lang.ref.WeakReference;

public class TCoursewareItem extends TBrowserItem {
    private static final String TAG = "TCoursewareItem-Java";

    private int mJniData = 0;

    /**
     * Calls super with 0, then gives native code a WeakReference, which does not keep this wrapper
     * alive.
     */
    public TCoursewareItem() {
        super(0);
        nativeConstructor(new WeakReference<>(this));
    }

    /**
     * Adopts the handle obj. A 0 handle leaves the self-reference unregistered, because
     * nativeConstructor is not called.
     */
    protected TCoursewareItem(int obj) {
        super(0);
        if (obj != 0) {
            mNativeObj = obj;

            nativeConstructor(new WeakReference<>(this));
        }
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    /**
     * The Java-side copies keep both listener objects strongly reachable from this wrapper.
     */
    public void SetListener(IMCommon.IMUpdateDataListener pUpdateDataListener, IMCommon.IMRatingListener pRatingListener) {
        m_pListener1 = pUpdateDataListener;
        m_pListener2 = pRatingListener;
        nativeSetListener(pUpdateDataListener, pRatingListener);
    }

    public native void nativeSetListener(Object pUpdateDataListener, Object pRatingListener);

    public native String GetSetID();
    public native String GetDownloadUrl();
    public native String GetEntryFilePath();
    public native String GetLocalFilePath();
    public native String GetOrientation();
    public native String GetTeacher();
    public native String GetLearnHours();
    public native int GetCheckStatus();
    public native int GetValidTime();
    public native boolean GetDecompressed();
    public native boolean GetIsLearned();

    public native boolean SetSetID(String setID);
    public native boolean SetDownloadUrl(String downloadUrl);
    public native boolean SetEntryFilePath(String previewUrl);
    public native boolean SetLocalFilePath(String coursewareUrl);
    public native boolean SetOrientation(String orientation);
    public native boolean SetTeacher(String teacher);
    public native boolean SetLearnHours(String learnHours);
    public native boolean SetCheckStatus(int checkStatus);
    public native boolean SetValidTime(int validTime);
    public native boolean SetDecompressed(boolean bDecompressed);
    public native boolean SetIsLearned(boolean bIsLearned);

    public native CMItem Clone();
    public native TCoursewareItem CopyFromTCoursewareItem(TCoursewareItem pItem);

    private native void nativeConstructor(Object o);
    private native void nativeDestructor();
}
