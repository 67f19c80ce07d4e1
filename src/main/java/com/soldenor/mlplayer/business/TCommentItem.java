/*
 * Java wrapper for a native comment record. The public constructor creates the native object, the
 * protected one adopts an existing handle, and finalization destroys it. Each accessor, Clone and
 * CopyFromTCommentItem call goes through JNI.
 */
package com.soldenor.mlplayer.business;

public class TCommentItem extends CMCatItem {
    /**
     * Unlike the protected constructor, this one asks native code to create the backing object.
     */
    public TCommentItem() {
        super(0);
        nativeConstructor();
    }

    protected TCommentItem(int obj) {//只在由jni部分创建对象时使用,同时在java部分保存本地对象的地址
        super(0);
        mNativeObj = obj;
    }

    /**
     * Runs for wrappers built by either constructor, once the garbage collector finds them
     * unreachable.
     */
    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native String GetDepartment();
    public native String GetUsername();
    public native String GetFullName();
    public native String GetComment();
    public native String GetDatetime();
    public native int Getpv();
    public native int Getreply();
    public native boolean GetIsLiked();

    public native boolean SetDepartment(String department);
    public native boolean SetUsername(String username);
    public native boolean SetFullName(String fullName);
    public native boolean SetComment(String comment);
    public native boolean SetDatetime(String datetime);
    public native boolean Setpv(int pv);
    public native boolean Setreply(int reply);
    public native boolean SetIsLiked(boolean bLiked);

    public native CMItem Clone();
    public native TCommentItem CopyFromTCommentItem(TCommentItem pItem);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
