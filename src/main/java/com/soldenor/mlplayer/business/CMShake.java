package com.soldenor.mlplayer.business;

/**
 * Shake to discover: Request fetches random content into the list of CMContenthandler.
 */
public class CMShake extends CMContenthandler {
	public CMShake(IMCommon.IMUpdateDataListener pListener) {
		super();
		m_pListener1 = pListener;
	}

	public native boolean Request();
}
