/*
 * Draws the unread bubble on top of the normal button drawing. The setters only change the bubble
 * text and request a redraw; null hides the bubble.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A bottom-menu button with an unread bubble at the top right of its icon: a dot for "", or the
 * given count.
 */
public class RadioButtonCustom extends RadioButton {
	private String mBubble = null;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RadioButtonCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setBubbleNumber(String text) {
		mBubble = text;
		invalidate();
	}

	public void setBubbleGone() {
		mBubble = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBubble == null)
			return;
		float density = getResources().getDisplayMetrics().density;
		// An empty string gives a dot with a 4dp radius. Any text gives a pill with an 8dp radius
		// that widens to fit the text plus 3dp on each side.
		float radius = (mBubble.length() == 0 ? 4 : 8) * density;
		mPaint.setTextSize(10 * density);
		float halfWidth = Math.max(radius, mPaint.measureText(mBubble) / 2 + 3 * density);
		// The bubble is centred 12dp right of the button's middle, with its top at the top
		// padding.
		float cx = getWidth() / 2f + 12 * density;
		float cy = getPaddingTop() + radius;
		mPaint.setColor(Color.RED);
		canvas.drawRoundRect(cx - halfWidth, cy - radius, cx + halfWidth, cy + radius, radius, radius, mPaint);
		mPaint.setColor(Color.WHITE);
		// Subtracting half of descent plus ascent centres the text vertically on cy.
		canvas.drawText(mBubble, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
	}
}
