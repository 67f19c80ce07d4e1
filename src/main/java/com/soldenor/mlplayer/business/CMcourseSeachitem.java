package com.soldenor.mlplayer.business;

/**
 * Item of CMSearchCourse, filled from native.
 */
public class CMcourseSeachitem extends CMItem {
	public CMcourseSeachitem() {
		super();
	}
}
