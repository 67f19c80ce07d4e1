/*
 * Java handle to a native record with department, user names, comment text, date, reply count,
 * head image and ID, each read and written through JNI. Clone and CopyFromTRepalymentItem copy it
 * natively.
 */
package com.soldenor.mlplayer.business;

public class TRepalymentItem extends CMItem {
    public TRepalymentItem() {
        super(0);
        nativeConstructor();
    }

    /**
     * Stores an existing native handle and does not call nativeConstructor.
     */
    protected TRepalymentItem(int obj) {
        super(0);
        mNativeObj = obj;
    }

    /**
     * Runs for wrappers from either constructor when the garbage collector reclaims them.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetDepartment();
    public native String GetUsername();
    public native String GetFullName();
    public native String GetComment();
    public native String GetDatetime();
    public native int Getreply();
    public native String GetHeadImage();
    public native String GetID();

    public native boolean SetDepartment(String department);
    public native boolean SetUsername(String username);
    public native boolean SetFullName(String fullName);
    public native boolean SetComment(String comment);
    public native boolean SetDatetime(String datetime);
    public native boolean Setreply(int reply);
    public native boolean SetHeadImage(String headImage);
    public native boolean SetID(String id);

    public native CMItem Clone();
    public native TRepalymentItem CopyFromTRepalymentItem(TRepalymentItem pItem);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
