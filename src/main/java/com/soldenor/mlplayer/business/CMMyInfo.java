/*
 * Holds one process-wide profile object. GetInstance creates it on first call and returns the same
 * instance afterwards, so listeners set through SetListener replace those of any earlier caller.
 * UpdateData and UpheadPhoto start native work, and the getters read fields straight from the
 * native object. Native events come back through the static callback, are reposted to a
 * main-looper Handler and are dispatched by code: 1 and 2 go to the update-data listener, and 3
 * goes to the simple-result listener.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Profile of the signed-in user, shared through GetInstance. UpdateData reports to the
 * update-data listener, the avatar upload to the simple-result listener.
 */
public class CMMyInfo {
	private static final String TAG = "CMMyInfo-Java";
	/**
	 * This static field holds the instance strongly, so the weak reference that callback resolves
	 * keeps pointing at it.
	 */
	private static CMMyInfo gCMMyInfo = null;

	public static CMMyInfo GetInstance() {
		if (gCMMyInfo == null)
			gCMMyInfo = new CMMyInfo();
		return gCMMyInfo;
	}

	protected int mNativeObj = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMSimpleResultListener m_pListener2 = null;

	protected CMMyInfo() {
		nativeConstructor(new WeakReference<CMMyInfo>(this));
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor(Object ref);
	private native void nativeDestructor();

	/**
	 * Replaces both listeners at once. Passing null for either one stops its events, which the
	 * handler then skips.
	 */
	public void SetListener(IMCommon.IMUpdateDataListener pListener1, IMCommon.IMSimpleResultListener pListener2) {
		m_pListener1 = pListener1;
		m_pListener2 = pListener2;
	}

	public native boolean UpdateData();
	public native void Cancel();
	public native boolean IsRunning();
	public native boolean isFetched();
	public native boolean UpheadPhoto(String path);

	/**
	 * True when the push alias (GetUid) or the tags (GetTags) equal the values of the previous call.
	 */
	public native boolean CompareAlias();
	public native boolean CompareTags();

	public native String GetUid();
	public native String GetFullName();
	public native String GetHeadimage();
	public native String GetSex();
	public native String GetTitle();
	public native String GetPosition();
	public native String GetDep();
	public native String GetTags();
	public native String GetDetailUrl();
	public native String GetRankUrl();
	public native String GetIntegralUrl();
	public native int GetCredit();
	public native int GetIntegral();
	public native int GetValue();
	public native int GetNextvalue();
	public native int GetCurrentminvalue();
	public native int GetPositionCourseCount();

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
				Log.e(TAG, "[ CMMyInfo handleMessage ] Unknown type: " + msg.what);
			}
		}
	};

	private static void callback(Object ref, int what, int arg1, int arg2) {
		CMMyInfo pObj = ((WeakReference<CMMyInfo>) ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMMyInfo obj from callback is null");
			return;
		}
		pObj.mHandler.sendMessage(pObj.mHandler.obtainMessage(what, arg1, arg2, null));
	}
}
