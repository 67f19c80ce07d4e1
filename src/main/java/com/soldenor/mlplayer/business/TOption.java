package com.soldenor.mlplayer.business;

/**
 * One option of the current exam or exercise question, filled by CMWrongQuestion.GetItemOption.
 * GetMyAnswer tells whether the option was chosen in an earlier attempt.
 */
public class TOption extends TSurveyOption {
	public TOption() {
		super();
	}

	public native boolean GetMyAnswer();
}
