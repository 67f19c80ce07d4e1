package com.soldenor.mlplayer.ui;

import android.text.style.ForegroundColorSpan;

/**
 * A coloured span that carries a tag, such as the id of the expert a mention names.
 */
public class MyForegroundColorSpan extends ForegroundColorSpan {
	private Object mTag = null;

	public MyForegroundColorSpan(int color) {
		super(color);
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}
}
