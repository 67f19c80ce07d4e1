/*
 * Category node that adds a selection flag, a group id and a subscription flag to a child-holding
 * item. Each of these is read and written through native calls.
 */
package com.soldenor.mlplayer.business;

public class CMCategoryItem extends CMCatItem {
	
	public native boolean SetIsSelected(boolean is_selected);
	public native boolean GetIsSelected();
	public native boolean GetSelectedChildItem(int index, CMCategoryItem item);
	public native int FrontChildItemCount();
	public native int SelectedChildItemCount();
	public native int GetGroupID();
	public native boolean SetGroupID(int groupid);
	public native boolean GetEnablesubscription();
	public native boolean SetEnablesubscription(boolean enablesubscription);
	public native CMCategoryItem CopyFromCMCategoryItem(CMCategoryItem other);
	@Override
	public native CMItem Clone();
	
	public CMCategoryItem() {
        super(0);
		nativeConstructor();
	}
	private native final void nativeConstructor();
	private native final void nativeDestructor();
	
	/**
	 * Wraps an existing native handle by storing nObj, so no new native object is constructed.
	 */
	protected CMCategoryItem(int nObj) {
		super(0);
		mNativeObj = nObj;
	}
	
	@Override
	protected
	void finalize() throws Throwable {
		nativeDestructor();
	}
}
