/*
 * Java handle to a native root category that carries a category ID, name and type and gives
 * indexed access to child home-page items.
 */
package com.soldenor.mlplayer.business;

@SuppressWarnings("unused")
public class TRootItem {
	protected int mNativeObj = 0;

	public TRootItem() {
		nativeConstructor();
		
	}

	protected TRootItem(int obj) {
	}

	protected void finalize() throws Throwable {
		nativeDestructor();
	}

    public native String GetCategoryId();
    public native String GetCategoryName();
    public native String GetCategoryType();
    public native boolean SetCategoryId(String id);
    public native boolean SetCategoryName(String name);
    public native boolean SetCategoryType(String type);
    public native TRootItem CopyFromTRootItem(TRootItem pItem);
    public native int ChildItemCount();
    /**
     * Fills a caller-supplied THomePageItem instead of returning a new one, so the caller must
     * create that item first.
     */
    public native boolean GetChildItem(int idx, THomePageItem item);

	private native void nativeConstructor();
	private native void nativeDestructor();
}
