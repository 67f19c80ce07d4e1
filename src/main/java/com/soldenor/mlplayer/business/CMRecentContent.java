package com.soldenor.mlplayer.business;

/**
 * Recently studied content. Update loads the first page, RequestMore the next ones.
 */
public class CMRecentContent extends CMContenthandler {
	public CMRecentContent(IMCommon.IMUpdateDataListener pListener) {
		super();
		m_pListener1 = pListener;
	}

	public native boolean Update();
}
