package com.soldenor.mlplayer.business;

/**
 * Home page: sections as CMCatItem whose children are the entries.
 */
public class CMHomePage extends CMContenthandler {
	public CMHomePage() {
		super();
	}

	public void SetListener(IMCommon.IMUpdateDataListener pListener) {
		m_pListener1 = pListener;
	}

	public native boolean Request();
}
