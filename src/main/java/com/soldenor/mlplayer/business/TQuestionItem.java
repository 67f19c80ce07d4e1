package com.soldenor.mlplayer.business;

/**
 * One exam or exercise question, filled by CMWrongQuestion.GetQuestionItem. GetAnswer is the
 * current answer, GetMyAnswer the one given in an earlier attempt.
 */
public class TQuestionItem extends TSurveyItem {
	public TQuestionItem() {
		super();
	}

	public native String GetMyAnswer();
	public native String GetRightAnswer();
	public native String GetDescription();
	public native boolean GetQuestionItemChecked();
	public native boolean GetsChecked();
	public native boolean SetsChecked(boolean checked);
	public native boolean GetsWrong();
}
