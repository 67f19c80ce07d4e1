/*
 * Wraps the support library's circular spinner, sets its colour from the theme and reports an
 * intrinsic size in pixels that follows the last updateSizes call.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;

import com.soldenor.zyhy.R;

/**
 * The circular loading spinner, in the brand colour. Its intrinsic size follows updateSizes: 0 is
 * large (56dp), 1 the default (40dp).
 */
public class MaterialProgressDrawable extends CircularProgressDrawable {
	public static final int LARGE = 0;
	public static final int DEFAULT = 1;

	private final float mDensity;
	/**
	 * Size in dp; updateSizes only ever sets 40 or 56.
	 */
	private int mSize = 40;

	public MaterialProgressDrawable(Context context, View parent) {
		super(context);
		mDensity = context.getResources().getDisplayMetrics().density;
		setColorSchemeColors(context.getResources().getColor(R.color.theme_normal));
		updateSizes(DEFAULT);
	}

	public void updateSizes(int size) {
		setStyle(size == LARGE ? CircularProgressDrawable.LARGE : CircularProgressDrawable.DEFAULT);
		// Any value other than LARGE gets the 40dp size. On a screen with density 3.0, that makes
		// the drawable report 120 by 120 pixels.
		mSize = size == LARGE ? 56 : 40;
		invalidateSelf();
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) (mSize * mDensity);
	}

	@Override
	public int getIntrinsicHeight() {
		return (int) (mSize * mDensity);
	}
}
