/*
 * Item that holds child CMItem entries in native storage. Every list operation, copy and clone is
 * native, and the Java object pairs native construction with destruction in finalize.
 */
package com.soldenor.mlplayer.business;

public class CMCatItem extends CMItem {

	public native boolean Append(CMItem pItem);
	public native boolean Insert(int nIdx, CMItem pItem);
	public native void Remove(int nIndex);
	public native void Clear();
	public native CMItem GetItem(int nIndex);
	public native int GetItemCount();
	public native CMCatItem CopyFromCMCatItem(CMCatItem other);
	public native int GetCount();
	public native boolean SetCount(int count);
	public native boolean Update(CMItem pItem);
	@Override
	public native CMItem Clone();

	public CMCatItem() {
        super(0);
		nativeConstructor();
	}
	private native final void nativeConstructor();
	private native final void nativeDestructor();
	
	/**
	 * Wraps an existing native handle by storing nObj instead of calling nativeConstructor.
	 */
	protected CMCatItem(int nObj) {
		super(0);
		mNativeObj = nObj;
	}
	
	@Override
	protected
	void finalize() throws Throwable {
		nativeDestructor();
	}
}
