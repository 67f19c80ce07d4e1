/*
 * Keeps the right compound drawable in step with the text. The constructor sizes the clear icon
 * and adds a text watcher, and updateClear shows the icon only while there is text. onTouchEvent
 * treats a finger lift over the icon as a tap on it. The other three compound drawables are passed
 * through unchanged.
 */
package com.soldenor.mlplayer.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that shows a clear button at its right end while it holds text; tapping the button
 * empties it.
 */
public class ClearEditText extends EditText {
	private final Drawable mClear;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClear = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// The icon is 1.5 times the text size on each side. setBounds is needed because
		// setCompoundDrawables uses the bounds exactly as given.
		int size = (int) (getTextSize() * 1.5f);
		mClear.setBounds(0, 0, size, size);
		updateClear();
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateClear();
			}
		});
	}

	private void updateClear() {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], length() > 0 ? mClear : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This acts only on a lift, and only while the icon shows. The hit zone is the icon's
		// width just inside the right padding: with width 540, padding 20 and a 45px icon, taps at
		// x above 475 clear the text.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getPaddingRight() - mClear.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
