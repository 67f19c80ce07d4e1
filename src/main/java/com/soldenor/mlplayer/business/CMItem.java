package com.soldenor.mlplayer.business;

/**
 * Base of the native-backed items. It holds the native handle and the fields every item has: id,
 * title, description, image, type, flag and url.
 */
public class CMItem {
	protected int mNativeObj = 0;

	public CMItem() {
		nativeConstructor();
	}

	/**
	 * Adopts nObj without creating a native object. Subclasses pass 0 and create their own.
	 */
	protected CMItem(int nObj) {
		mNativeObj = nObj;
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	public native String GetID();
	public native boolean SetID(String id);

	public native String GetTitle();
	public native boolean SetTitle(String title);

	public native String GetDesc();
	public native boolean SetDesc(String desc);

	public native String GetImage();

	public native String GetType();
	public native boolean SetType(String type);

	public native String GetFlag();
	public native boolean SetFlag(String flag);

	public native String GetUrl();

	public native CMItem CopyFromCMItem(CMItem other);
	public native CMItem Clone();

	private native void nativeConstructor();
	private native void nativeDestructor();
}
