/*
 * Java handle to a native progress report for one course, holding a course ID, a progress value
 * and a time value, each with a native getter and setter. The public constructor creates the
 * native object and finalize destroys it.
 */
package com.soldenor.mlplayer.business;

public class TReportCoursewareItem extends CMItem {
    public TReportCoursewareItem() {
        super(0);
        nativeConstructor();
    }

    protected TReportCoursewareItem(int obj) {
        super(0);
        mNativeObj = obj;
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetCourseID();
    public native boolean SetCourseID(String courseID);

    public native int GetProgress();
    public native boolean SetProgress(int progress);
    
    public native int GetTime();
    public native boolean SetTime(int time);

    public native TReportCoursewareItem CopyFromTReportCoursewareItem(TReportCoursewareItem pItem);
    public native CMItem Clone();

    private native void nativeConstructor();
    private native void nativeDestructor();
}
