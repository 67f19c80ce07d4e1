/*
 * Reports flings the same way as FrameLayoutCustom and uses its Fling helper. Each touch reaches
 * the detector before normal dispatch, and the dispatch result is returned unchanged.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports horizontal flings over it, also those its children handle.
 */
public class LinearLayoutCustom extends LinearLayout {
	private final FrameLayoutCustom.Fling mFling;

	public LinearLayoutCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFling = new FrameLayoutCustom.Fling(context);
	}

	public void setOnFlingListener(OnFlingListener listener) {
		mFling.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mFling.detector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
