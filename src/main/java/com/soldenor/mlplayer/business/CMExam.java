package com.soldenor.mlplayer.business;

/**
 * One exam attempt. A submission that failed earlier is committed again after setExamId and
 * LoadFromDB. GetDuration is the time left in seconds.
 */
public class CMExam extends CMWrongQuestion {
	public CMExam() {
		super();
	}

	public native void StartExam(String strExamId);
	public native void ViewExamQuestion(String strExamId);
	public native void LoadFromDB();
	public native void setExamId(String strExamId);
	public native int GetDuration();
}
