package com.soldenor.mlplayer.business;

/**
 * One exercise run, or the review of its wrong questions, with the right and wrong counts of an
 * exercise.
 */
public class CMExercise extends CMWrongQuestion {
	public CMExercise() {
		super();
	}

	public native void GetExerciseQuestion(String strExerciseId);
	public native void GetWrongQuestion(String strExerciseId);
	public native int GetRightCountExcise(String strExerciseId);
	public native int GetWrongCountExcise(String strExerciseId);
}
