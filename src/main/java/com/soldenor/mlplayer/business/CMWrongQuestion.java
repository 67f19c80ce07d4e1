package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * The question set behind the exam, exercise and wrong-question screens: the current index, the
 * answers given and whether each is right. Loading reports to the update-data listener, Commit to
 * the simple-result listener. Made through CMExam or CMExercise.
 */
public class CMWrongQuestion {
	private static final String TAG = "CMWrongQuestion-Java";

	protected int mNativeObj = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMSimpleResultListener m_pListener2 = null;

	protected CMWrongQuestion() {
		nativeConstructor(new WeakReference<CMWrongQuestion>(this));
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor(Object ref);
	private native void nativeDestructor();

	public void SetListener(IMCommon.IMUpdateDataListener pListener1, IMCommon.IMSimpleResultListener pListener2) {
		m_pListener1 = pListener1;
		m_pListener2 = pListener2;
	}

	public native void Cancel();
	public native boolean IsRunning();
	public native void Commit();

	public native int size();
	public native int GetCurIndex();
	public native void SetCurIndex(int nIndex);
	public native boolean isFirst();
	public native boolean isLast();

	public native boolean GetQuestionItem(int nIndex, TQuestionItem pItem);
	/**
	 * Options and answers below are those of the current question.
	 */
	public native int GetItemOptionCount();
	public native boolean GetItemOption(int nIndex, TOption pOption);
	public native String GetRightAnswer();
	public native void SetAnswer(String strAnswer);
	public native void SetAnswer(int nOption, boolean bChecked);
	public native boolean isOptionAnswerRight();
	public native boolean isOptionAnswerRight(int nIndex);
	public native boolean isWrong();
	public native void SetWrong(boolean bWrong);
	public native void setRight();
	public native void SetIsChecked(boolean bChecked);
	public native void SetExerciseAnswer(boolean bValue);
	public native void UpdateWrongTime(int nIndex);

	public native boolean ClearAnswer();
	public native int GetDoneCount();
	public native boolean IsQuestionComplete(int nIndex);

	public native boolean SaveStatus();
	public native boolean SaveExerciseStatus();
	public native boolean SaveWrongStatus();

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:	// update data progress
				if (m_pListener1 != null)
					m_pListener1.OnUpdateDataProgress(msg.arg1);
				break;
			case 2:	// update data finish
				if (m_pListener1 != null)
					m_pListener1.OnUpdateDataFinish(msg.arg1);
				break;
			case 3:	// request finish
				if (m_pListener2 != null)
					m_pListener2.OnRequestFinish(msg.arg1);
				break;
			default:
				Log.e(TAG, "[ CMWrongQuestion handleMessage ] Unknown type: " + msg.what);
			}
		}
	};

	/**
	 * Also serves CMExam and CMExercise, whose weak references are to themselves.
	 */
	private static void callback(Object ref, int what, int arg1, int arg2) {
		CMWrongQuestion pObj = ((WeakReference<CMWrongQuestion>) ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMWrongQuestion obj from callback is null");
			return;
		}
		pObj.mHandler.sendMessage(pObj.mHandler.obtainMessage(what, arg1, arg2, null));
	}
}
