package com.soldenor.mlplayer.business;

/**
 * Synchronous helpers made on the spot: session checks, enterprise switches, cache and
 * authenticated URLs.
 */
public class CMGeneral {
	protected int mNativeObj = 0;

	public CMGeneral() {
		nativeConstructor();
	}

	@Override
	protected void finalize() throws Throwable {
		nativeDestructor();
	}

	private native void nativeConstructor();
	private native void nativeDestructor();

	/**
	 * Makes url absolute on the server and adds the session, so web pages open signed in.
	 */
	public native String FormatUrlBySID(String url);
	public native boolean IsOffline();
	public native boolean IsSidExist();
	public native boolean ResetPasswordEnabled();
	public native boolean SmsFindPasswordEnabled();
	public native boolean ClearCache();
}
