package com.soldenor.mlplayer.business;

/**
 * One to-do counter of CMUnDone: the type and how many items of it are open.
 */
public class TUnDoneItem extends CMItem {
	public TUnDoneItem() {
		super();
	}

	public native int GetItemCount();
}
