/*
 * Singleton front for a native settings store. GetInstance creates one object, and its constructor
 * builds the native peer. The Java class keeps no setting values: every getter reads native state
 * at call time, and every setter writes straight to it. Load, Save, Logout, LogoutWithClearSid,
 * DeleteCache and Upgrade return a boolean from native code.
 */
package com.soldenor.mlplayer.business;

public class CMSettings {

	protected int mNativeObj = 0;

	/**
	 * Filled by the first GetInstance call and returned by every later call.
	 */
	private static CMSettings gCMSettings = null;

	/**
	 * Creates the instance lazily. Later calls return the same object and do not call into native
	 * code.
	 */
	public static CMSettings GetInstance()
	{
		if (gCMSettings == null)
		{
		    gCMSettings = new CMSettings();
		}
		return gCMSettings;
	}

	protected CMSettings()
	{
		nativeConstructor();
	}

	/**
	 * Skips nativeConstructor and ignores its argument, so no native peer is made.
	 */
	protected CMSettings(int nativeObj)
	{
	}

	/**
	 * Releases the native peer when the object is collected. While gCMSettings refers to the
	 * instance, it stays reachable.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		nativeDestructor();
	}
	
	private native void nativeConstructor();
	private native void nativeDestructor();
	
	/**
	 * Load has two forms, one taking no arguments and one taking a username and password. Both
	 * return native success as a boolean.
	 */
	public native boolean Load();
	public native boolean Save();
	public native boolean Load(String strUsername, String strPwd);
	
	public native String GetServerUrl();
	public native void SetServerUrl(String strUrl);

	public native String GetCenterServerUrl();
	public native void SetCenterServerUrl(String strUrl);

	public native boolean GetNewContent();
	public native void SetNewContent(boolean bNewCont);

	public native boolean GetAutoLoadMore();
	public native void SetAutoLoadMore(boolean bAutoLoadMore);

	public native boolean GetSelServer();
	public native void SetSelServer(boolean bSelServer);

	public native boolean GetAutoLogin();
	public native void SetAutoLogin(boolean bAutoLogin);

	public native String GetUserId();
	public native void SetUserId(String strId);

	public native String GetUserName();
	public native void SetUserName(String strName);

	public native String GetRealUsername();
	public native void SetRealUsername(String username);

	public native String GetUserPass();
	public native void SetUserPass(String strPass);

	public native String GetSID();
	public native void SetSID(String strSID);

	public native int GetVersion();
	
	public native String GetCustomer();
	public native void SetCustomer(String customer);

	public native String GetDefautlEnterpriseID();

	public native String GetDefautlEnterpriseTitle();

	public native String GetDefautlEnterpriseSlogan();

	public native String GetXMPPPwd();
	public native void SetXMPPPwd(String password);

    public native String GetXMPPJid();
    public native void SetXMPPJid(String jid);

    public native String GetXMPPManager();
    public native void SetXMPPManager(String jid);

    public native String GetCer();
    public native void setCer(String cer);

    public native int GetRotation();

    public native void SetShake(boolean shake);
    public native boolean GetShake();

	public native void SetBufTime(int nTime);
	public native int GetBufTime();

	public native void SetPlayMode(int nMode);
	public native int GetPlayMode();

	public native String GetXMPPHostname();
	public native void SetXMPPHostname(String hostname);

    /**
     * Reads and writes settings by string key in native storage. Nothing is checked on the Java
     * side.
     */
    public native String GetConfig(String strConfig);
    public native void SetConfig(String strConfig, String strValue);

	public native void SetAPId(int nId);
	public native int GetAPId();

	public native void SetFullScreenMode(int nMode);
	public native int GetFullScreenMode();

	public native boolean Logout();
	public native boolean LogoutWithClearSid();
	
	public native boolean DeleteCache();

	public native boolean Upgrade(String url);
}
