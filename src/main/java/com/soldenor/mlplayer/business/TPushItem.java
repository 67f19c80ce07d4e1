/*
 * Java handle to a native push message with ID, key, text, publish date, read flag and type, each
 * set and read through JNI. The public constructor creates the native object and finalize destroys
 * it.
 */
package com.soldenor.mlplayer.business;

public class TPushItem extends CMItem {
    public TPushItem() {
        super(0);
        nativeConstructor();
    }

    /**
     * Adopts an existing native handle without creating a new one.
     */
    protected TPushItem(int obj) {
        super(0);
        mNativeObj = obj;
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native boolean SetID(String id);
    public native String GetID();

    public native boolean SetKey(String key);
    public native String GetKey();

    public native boolean SetMsg(String msg);
    public native String GetMsg();

    public native boolean SetPubDate(String pubDate);
    public native String GetPubDate();

    public native boolean SetIsRead(boolean isRead);
    public native boolean GetIsRead();

    public native boolean SetType(String type);
    public native String GetType();

    private native void nativeConstructor();
    private native void nativeDestructor();
}
