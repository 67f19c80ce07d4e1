package com.soldenor.mlplayer.business;

/**
 * Native-backed advert item. The public constructor creates the native object and finalize
 * releases it.
 */
public class TAdvertItem extends CMItem {
    public TAdvertItem() {
        super(0);
        nativeConstructor();
    }

    /**
     * nObj is ignored. Only super(0) runs and no native object is made.
     */
    protected TAdvertItem(int nObj) {
        super(0);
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
