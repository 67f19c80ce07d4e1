package com.soldenor.mlplayer.business;

/**
 * One course and its coursewares, which make the list. It is also the unit that CMCourseDownload
 * keeps; SetCoursewareFlag(i, 1) selects a courseware for download.
 */
public class CMCourseInfo extends CMContenthandler {
	public CMCourseInfo() {
		super();
	}

	public native boolean RequestCourseAndClass(String strCourseId);
	public native boolean GetClassItem(TClassItem pItem);
	public native int CoursewareCount();
	public native boolean GetCourseware(int nIndex, TCoursewareItem pItem);
	public native void SetCoursewareFlag(int nIndex, int nFlag);

	@Override
	public TCoursewareItem get(int nIndex) {
		return (TCoursewareItem) super.get(nIndex);
	}
}
