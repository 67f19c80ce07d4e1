/*
 * Bridges native login work to one listener fixed at construction. Login, RequestSMSCode and
 * CancelLogin act on the native object made by nativeConstructor, which receives a weak reference
 * to this instance. Native events return through the static callback, which reposts them to a
 * main-looper Handler, so the listener never runs on the thread that raised them.
 * GetEnterpriseInfo and GetImagesItem fill objects supplied by the caller.
 */
package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Login and SMS code requests. Event 4 reaches OnLogin(result, arg2) and event 5 OnSMSCode(result),
 * both on the main thread.
 */
public class CMLogin {
	private static final String TAG = "CMLogin-Java";

	protected int mNativeObj = 0;

	protected IMCommon.IMLoginListener m_pListener1 = null;

	public CMLogin(IMCommon.IMLoginListener pListener) {
		m_pListener1 = pListener;
		// The weak reference lets this object be collected while a login is pending. In that case
		// callback gets null and drops the event.
		nativeConstructor(new WeakReference<CMLogin>(this));
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor(Object ref);
	private native void nativeDestructor();

	public native void Login(String strEid, String strUserName, String strPassword, String strSmsCode, boolean bFlag, String strCer);
	public native boolean RequestSMSCode(String strUserName, String strEidName, String strEid, String strPhone, String strType);
	public native void CancelLogin();
	public native boolean IsRunning();
	public native void LoadFromDbs();
	public native boolean isFirstLogin(String strUserName);
	public native int GetChangepwd();
	public native boolean GetEnterpriseInfo(CMEnterpriseInfo pInfo);
	public native boolean GetImagesItem(int nIndex, TAdvertItem pItem);

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:	// login finished
				if (m_pListener1 != null)
					m_pListener1.OnLogin(msg.arg1, msg.arg2);
				break;
			case 5:	// sms code sent
				if (m_pListener1 != null)
					m_pListener1.OnSMSCode(msg.arg1);
				break;
			default:
				Log.e(TAG, "[ CMLogin handleMessage ] Unknown type: " + msg.what);
			}
		}
	};

	private static void callback(Object ref, int what, int arg1, int arg2) {
		CMLogin pObj = ((WeakReference<CMLogin>) ref).get();
		if (pObj == null) {
			Log.e(TAG, "CMLogin obj from callback is null");
			return;
		}
		pObj.mHandler.sendMessage(pObj.mHandler.obtainMessage(what, arg1, arg2, null));
	}
}
