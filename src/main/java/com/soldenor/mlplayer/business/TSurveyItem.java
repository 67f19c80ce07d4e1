package com.soldenor.mlplayer.business;

/**
 * One question of a survey, filled by CMSurvey. GetType is 1 single choice, 2 multiple choice,
 * 3 true or false, 4 fill-in and 5 free text.
 */
public class TSurveyItem {
	protected int mNativeObj = 0;

	public TSurveyItem() {
		nativeConstructor();
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();
	private native void nativeDestructor();

	public native int GetType();
	public native String GetCategory();
	public native String GetQuestion();
	public native String GetAnswer();
}
