package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The answers to one question. The best answer, if any, is read with GetHasFlagAnswerItem and is
 * not in the list. Setting the best answer reports to the simple-result listener, likes to the
 * rating listener.
 */
public class CMQuestionDetail {
	private static final String TAG = "CMQuestionDetail-Java";

	protected int mNativeObj = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMSimpleResultListener m_pListener2 = null;
	protected IMCommon.IMRatingListener m_pListener3 = null;

	public CMQuestionDetail(IMCommon.IMUpdateDataListener pListener1, IMCommon.IMSimpleResultListener pListener2, IMCommon.IMRatingListener pListener3) {
		m_pListener1 = pListener1;
		m_pListener2 = pListener2;
		m_pListener3 = pListener3;
		nativeConstructor(new WeakReference<CMQuestionDetail>(this));
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor(Object ref);
	private native void nativeDestructor();

	public native boolean GetDetail(String strQuestionId);
	public native boolean Refresh(TAnswerItem pItem);
	public native boolean HasAnswerFlag();
	public native boolean GetHasFlagAnswerItem(TAnswerItem pItem);
	public native int GetAnswerCount();
	public native boolean LikeAnswer(String strQuestionId, String strAnswerId);
	public native boolean SetBestAnswer(String strQuestionId, String strAnswerId);
	public native boolean RequestMore();
	public native boolean IsEnd();
	public native void Cancel();
	public native boolean IsRefresh();

	private native int GetItemCount();
	private native boolean GetItem(int nIndex, TAnswerItem pItem);

	private ArrayList<TAnswerItem> mItems = new ArrayList<TAnswerItem>();
	private int mNativeRead = 0;

	public int size() {
		return mItems.size();
	}

	/**
	 * Returns null for an index out of range.
	 */
	public TAnswerItem get(int nIndex) {
		TAnswerItem pRet = null;
		try {
			pRet = mItems.get(nIndex);
		} catch (IndexOutOfBoundsException e) {
			Log.w(TAG, "TAnswerItem get error. " + nIndex + " of " + size());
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
					TAnswerItem item = new TAnswerItem();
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
			case 6:	// rating: new value, result
				if (m_pListener3 != null)
					m_pListener3.OnRating(msg.arg1, msg.arg2);
				break;
			default:
				Log.e(TAG, "[ CMQuestionDetail handleMessage ] Unknown type: " + msg.what);
			}
		}
	};

	private static void callback(Object ref, int what, int arg1, int arg2) {
		CMQuestionDetail pObj = ((WeakReference<CMQuestionDetail>) ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMQuestionDetail obj from callback is null");
			return;
		}
		pObj.mHandler.sendMessage(pObj.mHandler.obtainMessage(what, arg1, arg2, null));
	}
}
