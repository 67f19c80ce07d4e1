package com.soldenor.mlplayer.business;

/**
 * Offline course downloads, shared through GetInstance. It has no listener: the screens poll it.
 * Status is 1 downloading, 2 paused, 3 complete and 4 waiting or failed. Sizes and speeds are
 * decimal byte counts.
 */
public class CMCourseDownload {
	protected int mNativeObj = 0;

	private static CMCourseDownload gCMCourseDownload = null;

	public static CMCourseDownload GetInstance() {
		if (gCMCourseDownload == null)
			gCMCourseDownload = new CMCourseDownload();
		return gCMCourseDownload;
	}

	protected CMCourseDownload() {
		nativeConstructor();
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();
	private native void nativeDestructor();

	public native int GetItemCount();
	public native boolean GetItem(int nIndex, CMCourseInfo pInfo);
	/**
	 * Adds the flagged coursewares of pInfo; -1 on failure.
	 */
	public native int Append(CMCourseInfo pInfo);
	public native void Delete(int nIndex);
	public native int IndexOf(String strCourseId);
	public native int Status(int nIndex);
	public native boolean Start(int nIndex);
	public native void Stop();
	public native boolean isComplete(int nIndex, int nWare);
	public native String GetCourseWareSize(int nIndex, int nWare);
	public native String GetCourseWareDownedSize(int nIndex, int nWare);
	public native String GetCourseWareSpeed(int nIndex, int nWare);
	public native boolean IsDonwloaded(TCoursewareItem pItem);
	public native String GetEntryFilePath(String strCoursewareId);
	public native String GetLocalFilePath(String strCoursewareId);
}
