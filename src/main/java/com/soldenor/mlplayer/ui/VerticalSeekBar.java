/*
 * Swaps width and height when measuring and when passing sizes to the superclass, and rotates the
 * canvas before drawing. It maps touches to progress itself instead of through the superclass,
 * calling the tracking callbacks on down and on lift or cancel.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright, its minimum at the bottom. It is a horizontal bar with width and
 * height swapped, drawn turned by -90 degrees.
 */
public class VerticalSeekBar extends SeekBar {
	private OnSeekBarChangeListener mListener = null;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// The listener is kept here because onTouchEvent calls the tracking callbacks directly.
		mListener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	/** Places the thumb again after setProgress. */
	public void onSizeChanged() {
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// The superclass measured the bar as if it were horizontal, so its result is swapped back.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		// After the rotation the bar is drawn above the view, upward. Translating by the height
		// brings it back into view, with its start at the bottom.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null)
				mListener.onStartTrackingTouch(this);
			// fall through
		case MotionEvent.ACTION_MOVE:
			// After the rotation, the superclass's left and right padding lie along the vertical
			// run. They are used here to find the track length and its bottom end.
			int length = getHeight() - getPaddingLeft() - getPaddingRight();
			float y = getHeight() - getPaddingLeft() - event.getY();
			// With height 300, padding 10 on each side, max 100 and a touch at y 60: length is
			// 280, y is 230, and progress is 82.
			setProgress(Math.max(0, Math.min(getMax(), Math.round(getMax() * y / length))));
			// Runs the size handling again so the thumb is placed for the new progress.
			onSizeChanged();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null)
				mListener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}
}
