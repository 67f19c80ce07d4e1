/*
 * setViewPager builds one TextView tab per page in an inner strip and moves this view's page
 * listener to the new pager. That listener calls select and then forwards each event to the
 * outside listener. select marks one tab selected, which changes its colour through the
 * ColorStateList, scrolls it toward the centre and triggers onDraw to paint the underline under
 * mSelected. setViewPager must be called before any tab is tapped, because taps go through
 * mViewPager.
 */
package com.soldenor.mlplayer.ui.smarttablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldenor.zyhy.R;

/**
 * A strip of tabs bound to a ViewPager: one tab per page, titled with the page title (a dot when
 * the page has none). A tap selects the page, and the selected tab is underlined. The strip
 * listens to the pager itself, and hands the pager's events on to setOnPageChangeListener's
 * listener.
 */
public class SmartTabLayout extends HorizontalScrollView {
	private final LinearLayout mStrip;
	private final Paint mIndicatorPaint = new Paint();
	private final int mIndicatorHeight;
	private ViewPager mViewPager = null;
	private ViewPager.OnPageChangeListener mListener = null;
	private int mSelected = 0;

	private final ViewPager.OnPageChangeListener mPagerListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mListener != null)
				mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position) {
			select(position);
			if (mListener != null)
				mListener.onPageSelected(position);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (mListener != null)
				mListener.onPageScrollStateChanged(state);
		}
	};

	public SmartTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport lets the equally weighted tabs stretch to the full width when together
		// they are narrower than the view.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		mStrip = new LinearLayout(context);
		addView(mStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mIndicatorHeight = (int) (2 * getResources().getDisplayMetrics().density);
		mIndicatorPaint.setColor(getResources().getColor(R.color.theme_normal));
	}

	public void setViewPager(final ViewPager viewPager) {
		if (mViewPager != null)
			mViewPager.removeOnPageChangeListener(mPagerListener);
		mViewPager = viewPager;
		viewPager.addOnPageChangeListener(mPagerListener);
		mStrip.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		ColorStateList colors = new ColorStateList(
				new int[][]{{android.R.attr.state_selected}, {}},
				new int[]{getResources().getColor(R.color.theme_normal), getResources().getColor(R.color.text_dark)});
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			final int position = i;
			CharSequence title = adapter.getPageTitle(i);
			TextView tab = new TextView(getContext());
			// A page with no title gets a small filled dot, with smaller text and a third of the
			// side padding.
			tab.setText(title == null ? "\u25CF" : title);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, title == null ? 8 : 15);
			tab.setTextColor(colors);
			tab.setGravity(Gravity.CENTER);
			if (title == null)
				tab.setPadding(padding / 3, 0, padding / 3, 0);
			else
				tab.setPadding(padding, padding / 2, padding, padding / 2);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			// Weight 1 with wrap content shares any spare width among the tabs.
			mStrip.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		// Matches the tabs to the pager's current page when the pager is bound.
		select(viewPager.getCurrentItem());
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	private void select(int position) {
		mSelected = position;
		for (int i = 0; i < mStrip.getChildCount(); i++) {
			mStrip.getChildAt(i).setSelected(i == position);
		}
		// A position with no tab, such as when the adapter is empty, skips the scroll.
		View tab = mStrip.getChildAt(position);
		if (tab != null) {
			// Scrolls so the tab's centre lines up with the view's centre. With a tab at left 400,
			// 100 wide, in a view 360 wide, it scrolls to 400 - 130 = 270; HorizontalScrollView
			// clamps the value to its scroll range.
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = mStrip.getChildAt(mSelected);
		if (tab != null) {
			// Draws a bar 2dp high along the bottom, spanning the selected tab's left and right
			// edges.
			canvas.drawRect(tab.getLeft(), getHeight() - mIndicatorHeight, tab.getRight(), getHeight(),
					mIndicatorPaint);
		}
	}
}
