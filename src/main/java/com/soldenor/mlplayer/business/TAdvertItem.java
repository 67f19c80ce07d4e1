/*
 * Describes an advert item whose timeout and URL are stored in a native object and accessed
 * through native getters and setters. The public constructor creates that object, while the
 * protected one only passes nObj to CMItem. finalize calls nativeDestructor in both cases.
 */
package com.soldenor.mlplayer.business;

public class TAdvertItem extends CMItem {
    public TAdvertItem() {
        super(0);
        nativeConstructor();
    }

    /**
     * Adopts nObj; no native object is made.
     */
    protected TAdvertItem(int nObj) {
        super(nObj);
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }

    public native int GetTimeout();
    public native boolean SetTimeout(int nTimeout);

    public native String GetUrl();
    public native boolean SetUrl(String strUrl);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
