/*
 * Wraps a native group searcher and keeps a Java-side mirror of its results. SearchGroup,
 * RequestMyGroupList and RequestMore start native work, and events return through the static
 * callback, which reposts them to a main-looper Handler. On event 2 the handler copies native
 * entries into mItems and tracks how many it has read in mNativeRead. After that, size and get
 * read only the mirror. The listeners come from SetListener and may be null: events 1 and 2 go to
 * the update-data listener, and event 3 goes to the simple-result listener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Chat groups found by SearchGroup.
 */
public class CMGroup {
	private static final String TAG = "CMGroup-Java";

	protected int mNativeObj = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMSimpleResultListener m_pListener2 = null;

	public CMGroup() {
		nativeConstructor(new WeakReference<CMGroup>(this));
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

	public native boolean SearchGroup(String strKey);
	public native boolean RequestMyGroupList();
	public native boolean RequestMore();
	public native boolean IsEnd();
	public native boolean IsRefresh();

	private native int GetItemCount();
	private native boolean GetItem(int nIndex, TGroupInfoItem pItem);

	private ArrayList<TGroupInfoItem> mItems = new ArrayList<TGroupInfoItem>();
	/**
	 * Number of native entries already copied. The next finish event copies from here up to
	 * GetItemCount.
	 */
	private int mNativeRead = 0;

	public int size() {
		return mItems.size();
	}

	/**
	 * Returns null for an index out of range.
	 */
	public TGroupInfoItem get(int nIndex) {
		TGroupInfoItem pRet = null;
		try {
			pRet = mItems.get(nIndex);
		} catch (IndexOutOfBoundsException e) {
			Log.w(TAG, "TGroupInfoItem get error. " + nIndex + " of " + size());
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
				// Example: with 20 already read and 35 native entries, a non-refresh copies
				// indices 20 to 34. An entry whose GetItem fails is skipped, so mItems can end up
				// shorter than mNativeRead.
				for (int i = from; i < to; i++) {
					TGroupInfoItem item = new TGroupInfoItem();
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
				Log.e(TAG, "[ CMGroup handleMessage ] Unknown type: " + msg.what);
			}
		}
	};

	private static void callback(Object ref, int what, int arg1, int arg2) {
		CMGroup pObj = ((WeakReference<CMGroup>) ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMGroup obj from callback is null");
			return;
		}
		pObj.mHandler.sendMessage(pObj.mHandler.obtainMessage(what, arg1, arg2, null));
	}
}
