package com.soldenor.mlplayer.business;

/**
 * One exam submission that did not reach the server: exam id, title and commit time.
 */
public class CMExamFailedListItem extends CMItem {
	public CMExamFailedListItem() {
		super();
	}

	public native boolean SetCommitTime(String time);
}
