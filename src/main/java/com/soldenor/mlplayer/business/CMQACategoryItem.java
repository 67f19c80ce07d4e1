package com.soldenor.mlplayer.business;

/**
 * One Q&A category, read through GetID and GetTitle.
 */
public class CMQACategoryItem extends CMItem {
	public CMQACategoryItem() {
		super();
	}
}
