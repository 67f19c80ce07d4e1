package com.soldenor.mlplayer.business;

/**
 * New content found by the background check, shared through GetInstance. It has no listener:
 * every call returns on the calling thread. It also keeps the command of a push message that
 * opened the app until the main screen handles it.
 */
public class CMGetNewContent {
	protected int mNativeObj = 0;

	private static CMGetNewContent gCMGetNewContent = null;

	public static CMGetNewContent GetInstance() {
		if (gCMGetNewContent == null)
			gCMGetNewContent = new CMGetNewContent();
		return gCMGetNewContent;
	}

	protected CMGetNewContent() {
		nativeConstructor();
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();
	private native void nativeDestructor();

	public native boolean Update();
	public native int GetItemCount();
	/**
	 * 1 or 2 a browser item, 3 an exam, 4 an exercise, 5 a survey.
	 */
	public native int GetItemType(int nIndex);
	public native boolean GetBrowserItem(int nIndex, TBrowserItem pItem);
	public native boolean GetExamItem(int nIndex, TExamListItem pItem);
	public native boolean GetExerciseItem(int nIndex, TExerciseListItem pItem);
	public native boolean GetSurveyItem(int nIndex, TSurveyListItem pItem);

	private boolean m_bIsPush = false;
	private String m_sCmdType = null;
	private String m_sCmdID = null;

	public void Set_isPush(boolean bIsPush) {
		m_bIsPush = bIsPush;
	}

	public boolean Get_isPush() {
		return m_bIsPush;
	}

	public void Set_cmdtype(String sCmdType) {
		m_sCmdType = sCmdType;
	}

	public String Get_cmdtype() {
		return m_sCmdType;
	}

	public void Set_cmdID(String sCmdID) {
		m_sCmdID = sCmdID;
	}

	public String Get_cmdID() {
		return m_sCmdID;
	}
}
