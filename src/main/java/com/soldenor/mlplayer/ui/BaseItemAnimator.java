package com.soldenor.mlplayer.ui;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

/**
 * The list's item animator: the default animations, with added rows eased by the given
 * interpolator.
 */
public class BaseItemAnimator extends DefaultItemAnimator {
	private final Interpolator mInterpolator;

	public BaseItemAnimator(Interpolator interpolator) {
		mInterpolator = interpolator;
	}

	@Override
	public boolean animateAdd(RecyclerView.ViewHolder holder) {
		boolean pending = super.animateAdd(holder);
		holder.itemView.animate().setInterpolator(mInterpolator);
		return pending;
	}
}
