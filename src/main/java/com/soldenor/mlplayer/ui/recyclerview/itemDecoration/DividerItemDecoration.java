/*
 * Reserves room for each divider in getItemOffsets and draws the divider into that room in onDraw;
 * both do this only for a vertical orientation. Each row gets a line below it, except the last
 * row, which gets one only with the foot option. The head option adds a line above the first row.
 * Each line runs from the left padding, or from the align view's left edge inside the row, to the
 * right padding.
 */
package com.soldenor.mlplayer.ui.recyclerview.itemDecoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider lines between the rows of a vertical list, the theme's list divider. Optional lines go
 * above the first row (head) and below the last row (foot), and the lines may start where a
 * given child view of the row starts.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
	protected Drawable mDivider;
	protected boolean mHeadVisible;
	protected boolean mFootVisible;
	private final int mOrientation;
	private final int mAlignViewId;

	public DividerItemDecoration(Context context, int orientation) {
		this(context, orientation, false, false);
	}

	public DividerItemDecoration(Context context, int orientation, boolean headVisible, boolean footVisible) {
		this(context, orientation, headVisible, footVisible, 0);
	}

	public DividerItemDecoration(Context context, int orientation, boolean headVisible, boolean footVisible,
			int alignViewId) {
		// Reads the divider drawable from the theme's listDivider attribute.
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
		mDivider = a.getDrawable(0);
		a.recycle();
		mOrientation = orientation;
		mHeadVisible = headVisible;
		mFootVisible = footVisible;
		mAlignViewId = alignViewId;
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		if (mOrientation == LinearLayoutManager.VERTICAL) {
			drawVertical(c, parent);
		}
	}

	public void drawVertical(Canvas c, RecyclerView parent) {
		final int right = parent.getWidth() - parent.getPaddingRight();
		int childCount = parent.getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View child = parent.getChildAt(i);
			int left = parent.getPaddingLeft();
			// An id of 0 means no alignment. A row that lacks the align view starts its line at
			// the padding.
			View align = mAlignViewId == 0 ? null : child.findViewById(mAlignViewId);
			if (align != null) {
				// align.getLeft is relative to the align view's own parent, so this gives the
				// right position only when the align view is a direct child of the row.
				left = child.getLeft() + align.getLeft();
			}
			final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
			if (i == 0 && mHeadVisible) {
				// The head line sits just above the first child's top margin.
				final int top = child.getTop() - params.topMargin;
				mDivider.setBounds(left, top - mDivider.getIntrinsicHeight(), right, top);
				mDivider.draw(c);
			}
			if (mFootVisible || i != childCount - 1) {
				// The line is drawn just below the child's bottom margin, in the room that
				// getItemOffsets reserved.
				final int top = child.getBottom() + params.bottomMargin;
				mDivider.setBounds(left, top, right, top + mDivider.getIntrinsicHeight());
				mDivider.draw(c);
			}
		}
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (mOrientation == LinearLayoutManager.VERTICAL) {
			int position = parent.getChildAdapterPosition(view);
			// Offsets follow adapter positions. With 10 items and neither option, position 0 gets
			// no top offset and a bottom offset of one divider height, while position 9 gets no
			// bottom offset.
			int top = position == 0 && mHeadVisible ? mDivider.getIntrinsicHeight() : 0;
			boolean last = position == state.getItemCount() - 1;
			outRect.set(0, top, 0, mFootVisible || !last ? mDivider.getIntrinsicHeight() : 0);
		}
	}
}
