/*
 * Java handle to a native home-page item with ID, title, image, analysis text, count, join count,
 * type and category fields, all read and written through JNI. It keeps its own mNativeObj rather
 * than inheriting one, and finalize releases the native side.
 */
package com.soldenor.mlplayer.business;

@SuppressWarnings("unused")
public class THomePageItem {
	/**
	 * Assigned on the Java side only by the protected constructor.
	 */
	protected int mNativeObj = 0;

	/**
	 * mNativeObj is not assigned in Java on this path.
	 */
	public THomePageItem() {
		nativeConstructor();
	}

	protected THomePageItem(int obj) {
		mNativeObj = obj;
	}

	/**
	 * Called for wrappers from both constructors.
	 */
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	public native String GetId();
	public native String GetTitle();
	public native String GetImage();
	public native String GetAnalyze();
	public native int GetCount();
	public native int GetJoin();
	public native String GetType();
    public native String GetCategoryId();
    public native String GetCategoryName();
    public native String GetCategoryType();

    public native boolean SetId(String id);
    public native boolean SetTitle(String title);
    public native boolean SetImage(String image);
    public native boolean SetAnalyze(String analyze);
    public native boolean SetCount(int count);
    public native boolean SetJoin(int join);
    public native boolean SetType(String type);
    public native boolean SetCategoryId(String id);
    public native boolean SetCategoryName(String name);
    public native boolean SetCategoryType(String type);

	private native void nativeConstructor();
	private native void nativeDestructor();
}
