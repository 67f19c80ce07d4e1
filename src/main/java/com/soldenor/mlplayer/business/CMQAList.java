package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Q&A questions by filter (new, category, training, mine, answered by me, followed). Lists report
 * to the update-data listener, asking a question to the simple-result listener.
 */
public class CMQAList {
	private static final String TAG = "CMQAList-Java";

	protected int mNativeObj = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMSimpleResultListener m_pListener2 = null;

	public CMQAList() {
		nativeConstructor(new WeakReference<CMQAList>(this));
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

	public native void SetRequestType(int nType);
	public native boolean GetNew();
	public native boolean GetAllQAByCategoryId(String strCategoryId);
	public native boolean GetAllByTrainID(String strTrainId);
	public native boolean GetMyQuestion();
	public native boolean GetMyQuestionByTrainID(String strTrainId);
	public native boolean GetMyAnswer();
	public native boolean GetMyAnswerByTrainID(String strTrainId);
	public native boolean GetMyAttention();
	public native boolean GetMyAttentionByTrainID(String strTrainId);
	/**
	 * strAttachment is an image path or "", strExpertId a list of user ids or "".
	 */
	public native boolean AskQuestion(String strCategoryId, int nAnonymous, int nValue, String strContent, String strAttachment, String strExpertId);
	public native boolean AskQuestionByTrainID(String strTrainId, int nAnonymous, int nValue, String strContent, String strAttachment, String strExpertId);
	public native boolean RequestMore();
	public native boolean IsEnd();
	public native boolean IsRunning();
	public native void Cancel();
	public native boolean Refresh(TQAItem pItem);
	public native boolean IsRefresh();

	private native int GetItemCount();
	private native boolean GetItem(int nIndex, TQAItem pItem);

	private ArrayList<TQAItem> mItems = new ArrayList<TQAItem>();
	private int mNativeRead = 0;

	public int size() {
		return mItems.size();
	}

	/**
	 * Returns null for an index out of range.
	 */
	public TQAItem get(int nIndex) {
		TQAItem pRet = null;
		try {
			pRet = mItems.get(nIndex);
		} catch (IndexOutOfBoundsException e) {
			Log.w(TAG, "TQAItem get error. " + nIndex + " of " + size());
		}
		return pRet;
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:	// update data progress
				if (m_pListener1 != null)
					m_pListener1.OnUpdateDataProgress(msg.arg1);
				break;
			case 2: {	// update data finish
				// A refresh rebuilds the mirror from 0; otherwise the new entries are appended.
				// IsRefresh is read when the message is handled.
				int from = mNativeRead;
				int to = GetItemCount();
				if (IsRefresh()) {
					mItems.clear();
					from = 0;
				}
				for (int i = from; i < to; i++) {
					TQAItem item = new TQAItem();
					if (GetItem(i, item))
						mItems.add(item);
				}
				mNativeRead = to;
				// Result 100 (served from cache) updates the mirror without a notice.
				if (msg.arg1 != 100 && m_pListener1 != null)
					m_pListener1.OnUpdateDataFinish(msg.arg1);
			} break;
			case 3:	// request finish
				if (m_pListener2 != null)
					m_pListener2.OnRequestFinish(msg.arg1);
				break;
			default:
				Log.e(TAG, "[ CMQAList handleMessage ] Unknown type: " + msg.what);
			}
		}
	};

	private static void callback(Object ref, int what, int arg1, int arg2) {
		CMQAList pObj = ((WeakReference<CMQAList>) ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMQAList obj from callback is null");
			return;
		}
		pObj.mHandler.sendMessage(pObj.mHandler.obtainMessage(what, arg1, arg2, null));
	}
}
