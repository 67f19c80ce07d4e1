package com.soldenor.mlplayer.business;

/**
 * Advert image of the login screen: an advert item that CMLogin.GetImagesItem fills.
 */
public class TADImages extends TAdvertItem {
	public TADImages() {
		super();
	}
}
