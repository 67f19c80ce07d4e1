package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The training classes of the user. Items are created in Java and filled by native.
 */
public class CMMyTrainList {
	private static final String TAG = "CMMyTrainList-Java";

	protected int mNativeObj = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;

	public CMMyTrainList() {
		nativeConstructor(new WeakReference<CMMyTrainList>(this));
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor(Object ref);
	private native void nativeDestructor();

	public void SetListener(IMCommon.IMUpdateDataListener pListener1) {
		m_pListener1 = pListener1;
	}

	public native boolean RequestTrainApplyList();
	public native boolean RequestMore();
	public native boolean IsEnd();
	public native void Cancel();
	public native boolean IsRefresh();

	private native int GetItemCount();
	private native boolean GetItem(int nIndex, TMyTrainItem pItem);

	private ArrayList<TMyTrainItem> mItems = new ArrayList<TMyTrainItem>();
	private int mNativeRead = 0;

	public int size() {
		return mItems.size();
	}

	/**
	 * Returns null for an index out of range.
	 */
	public TMyTrainItem get(int nIndex) {
		TMyTrainItem pRet = null;
		try {
			pRet = mItems.get(nIndex);
		} catch (IndexOutOfBoundsException e) {
			Log.w(TAG, "TMyTrainItem get error. " + nIndex + " of " + size());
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
					TMyTrainItem item = new TMyTrainItem();
					if (GetItem(i, item))
						mItems.add(item);
				}
				mNativeRead = to;
				// Result 100 (served from cache) updates the mirror without a notice.
				if (msg.arg1 != 100 && m_pListener1 != null)
					m_pListener1.OnUpdateDataFinish(msg.arg1);
			} break;
			default:
				Log.e(TAG, "[ CMMyTrainList handleMessage ] Unknown type: " + msg.what);
			}
		}
	};

	private static void callback(Object ref, int what, int arg1, int arg2) {
		CMMyTrainList pObj = ((WeakReference<CMMyTrainList>) ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMMyTrainList obj from callback is null");
			return;
		}
		pObj.mHandler.sendMessage(pObj.mHandler.obtainMessage(what, arg1, arg2, null));
	}
}
