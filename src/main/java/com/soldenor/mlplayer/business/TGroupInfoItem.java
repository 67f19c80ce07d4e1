package com.soldenor.mlplayer.business;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * One chat group with its data and the group operations. Loads report to the update-data
 * listener, the avatar upload to the simple-result listener. GetFlag is the join policy and
 * GetIsOccupant the user's place in the group.
 */
public class TGroupInfoItem {
	private static final String TAG = "TGroupInfoItem-Java";

	protected int mNativeObj = 0;

	protected IMCommon.IMUpdateDataListener m_pListener1 = null;
	protected IMCommon.IMSimpleResultListener m_pListener2 = null;

	public TGroupInfoItem() {
		nativeConstructor(new WeakReference<TGroupInfoItem>(this));
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor(Object weakThis);
	private native void nativeDestructor();

	public void SetListener(IMCommon.IMUpdateDataListener pListener1, IMCommon.IMSimpleResultListener pListener2) {
		m_pListener1 = pListener1;
		m_pListener2 = pListener2;
	}

	public native String GetID();
	public native boolean SetID(String id);
	public native String GetJID();
	public native String GetName();
	public native String GetPwd();
	public native String GetIconUrl();
	public native int GetFlag();
	public native String GetDescription();
	public native int GetUserCount();
	public native String GetRoomNumber();
	public native String GetOwner();
	public native int GetIsOccupant();

	public native boolean RequestDetailInfo();
	/**
	 * Creates a group owned by the user (CMGroupCreateFragment); the result comes as event 2.
	 */
	public native boolean CreateGroup(String name, String desc);
	public native boolean RequestEnterGroup(String key);
	public native boolean ApplyEnterGroup(String reason);
	public native boolean AcceptUserApply(String userId);
	public native boolean RefuseUserApply(String userId, String reason);
	public native boolean DisbandGroup();
	public native boolean ExitGroup();
	public native boolean InviteToGroup(String userIds);
	public native boolean KickGroupOccupant(String userId);
	public native boolean SetGroupAdmin(String userId);
	public native boolean RemoveGroupAdmin(String userId);
	public native boolean UploadHead(String path);
	public native boolean updateGruopInfoWithName(String name);
	public native boolean updateGruopInfoWithDesc(String desc);
	public native boolean updateGruopInfoWithPermis(String permis);
	public native void Cancel();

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
				Log.e(TAG, "[ TGroupInfoItem handleMessage ] Unknown type: " + msg.what);
			}
		}
	};

	/**
	 * Posts the native event to the main-looper handler; events of a collected item are dropped.
	 */
	private static void callback(Object ref, int what, int arg1, int arg2) {
		TGroupInfoItem pObj = ((WeakReference<TGroupInfoItem>) ref).get();
		if (pObj == null) {
			Log.e(TAG, "TGroupInfoItem obj from callback is null");
			return;
		}
		pObj.mHandler.sendMessage(pObj.mHandler.obtainMessage(what, arg1, arg2, null));
	}
}
