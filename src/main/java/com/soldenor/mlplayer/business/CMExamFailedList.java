package com.soldenor.mlplayer.business;

/**
 * Exam submissions that failed to reach the server, kept on the device for another commit.
 * Shared through GetInstance; every call returns on the calling thread.
 */
public class CMExamFailedList {
	protected int mNativeObj = 0;

	private static CMExamFailedList gCMExamFailedList = null;

	public static CMExamFailedList GetInstance() {
		if (gCMExamFailedList == null)
			gCMExamFailedList = new CMExamFailedList();
		return gCMExamFailedList;
	}

	protected CMExamFailedList() {
		nativeConstructor();
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();
	private native void nativeDestructor();

	public native void LoadFromDB();
	public native int GetItemCount();
	public native boolean GetItem(int nIndex, CMExamFailedListItem pItem);
	public native boolean AddExamFailed(CMExamFailedListItem pItem);
	/**
	 * Removes the entry with the ID of pItem.
	 */
	public native boolean RemoveItem(CMExamFailedListItem pItem);
}
