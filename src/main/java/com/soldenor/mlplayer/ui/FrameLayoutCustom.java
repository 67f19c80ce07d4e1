/*
 * Feeds every touch event to a gesture detector before normal dispatch, so flings are seen even
 * when a child consumes the touch. The nested Fling turns a qualifying fling into a direction for
 * the listener.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A FrameLayout that reports horizontal flings over it, also those its children handle.
 */
public class FrameLayoutCustom extends FrameLayout {
	private final Fling mFling;

	public FrameLayoutCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFling = new Fling(context);
	}

	public void setOnFlingListener(OnFlingListener listener) {
		mFling.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mFling.detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The fling detection both fling containers share.
	 */
	static class Fling extends GestureDetector.SimpleOnGestureListener {
		OnFlingListener listener = null;
		final GestureDetector detector;
		private final int mMinDistance;

		Fling(Context context) {
			detector = new GestureDetector(context, this);
			// The minimum travel for a fling is four times the touch slop.
			mMinDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (listener != null && e1 != null) {
				float dx = e2.getX() - e1.getX();
				// The horizontal travel must exceed that minimum and be more than twice the
				// vertical travel. A dx of 200 with a dy of 80 passes; with a dy of 120 it does
				// not.
				if (Math.abs(dx) > mMinDistance && Math.abs(dx) > 2 * Math.abs(e2.getY() - e1.getY())) {
					listener.OnFling(dx > 0 ? 2 : 1);
				}
			}
			// Returns false, so the detector never claims the gesture.
			return false;
		}
	}
}
