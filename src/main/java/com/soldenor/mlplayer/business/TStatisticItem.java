/*
 * Java handle to a native statistic entry holding a unit string and a value string, both set and
 * read through JNI, with native copying via CopyFromTStatisticItem.
 */
package com.soldenor.mlplayer.business;

public class TStatisticItem extends CMItem {
    public TStatisticItem() {
        super(0);
        nativeConstructor();
    }

    protected TStatisticItem(int obj) {
        super(0);
        mNativeObj = obj;
    }

    protected void finalize() throws Throwable {
        nativeDestructor();
    }
    

    public native boolean SetUnit(String item);
    public native String GetUnit();

    public native boolean SetValue(String item);
    public native String GetValue();


    public native TStatisticItem CopyFromTStatisticItem(TStatisticItem pItem);

    private native void nativeConstructor();
    private native void nativeDestructor();
}
