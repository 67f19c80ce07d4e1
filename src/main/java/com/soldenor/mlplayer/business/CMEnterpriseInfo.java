package com.soldenor.mlplayer.business;

/**
 * The enterprise that CMLogin.GetEnterpriseInfo looks up by the id set with SetID.
 */
public class CMEnterpriseInfo extends CMItem {
	public CMEnterpriseInfo() {
		super();
	}
}
