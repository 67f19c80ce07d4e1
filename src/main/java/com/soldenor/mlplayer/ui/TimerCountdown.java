/*
 * The tick Runnable works out the time left from elapsedRealtime on every run and reposts itself
 * on the view's queue until it reaches zero, so no drift builds up between ticks. Ticks stop when
 * the view is detached and resume on reattach if a countdown is running. setBase cancels any
 * running countdown.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A countdown clock. setBase gives the time to count down in milliseconds; start runs it, showing
 * the time left each second, and the listener hears when it reaches zero.
 */
public class TimerCountdown extends TextView {
	private int mBase = 0;
	private long mStartTime = 0;
	private boolean mStarted = false;
	private OnTickDownListener mListener = null;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			long current = getCurrent();
			// The time left is rounded up to whole seconds, so 1500 ms shows two seconds and only
			// an exact zero shows zero.
			setText(DateUtils.formatElapsedTime((current + 999) / 1000));
			if (current > 0) {
				// The next tick is timed for when the shown second changes: with 1500 ms left, it
				// waits 500 ms.
				postDelayed(this, current % 1000 == 0 ? 1000 : current % 1000);
			} else if (mListener != null) {
				mListener.onTickDown(TimerCountdown.this);
			}
		}
	};

	public TimerCountdown(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mStarted) {
			removeCallbacks(mTick);
			post(mTick);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mTick);
		super.onDetachedFromWindow();
	}

	public void setBase(int millis) {
		removeCallbacks(mTick);
		mStarted = false;
		mBase = millis;
		setText(DateUtils.formatElapsedTime(millis / 1000));
	}

	public int getBase() {
		return mBase;
	}

	/** The milliseconds left. */
	public long getCurrent() {
		if (!mStarted)
			return mBase;
		// Clamped at zero, so a late tick never shows a negative time.
		return Math.max(0, mBase - (SystemClock.elapsedRealtime() - mStartTime));
	}

	public void start() {
		if (!mStarted) {
			mStarted = true;
			mStartTime = SystemClock.elapsedRealtime();
			post(mTick);
		}
	}

	public void setOnTickDownListener(OnTickDownListener listener) {
		mListener = listener;
	}

	public interface OnTickDownListener {
		void onTickDown(TimerCountdown timer);
	}
}
