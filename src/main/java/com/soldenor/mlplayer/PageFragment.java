/*
 * Base for a page hosted inside a parent fragment. Toolbar and navigation setters go to the parent
 * when one was given, and to the inherited code otherwise. onSelected runs each time the page
 * becomes visible to the user, but never before onActivityCreated. A visibility hint that arrives
 * earlier is held in mOnSelect and delivered on the next onResume.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

public abstract class PageFragment extends BaseFragment {
	BaseFragment mParent = null;
	/**
	 * Becomes true in onActivityCreated. Until then, onSelected is deferred rather than called.
	 */
	private Boolean mCreated = false;
	private Boolean mOnSelect = false;

	public PageFragment() {
	}

	/**
	 * The parent given here receives every toolbar call below.
	 */
	public PageFragment(BaseFragment parent) {
		mParent = parent;
	}

	public BaseFragment getmParent() {
		return mParent;
	}

	abstract protected void onSelected();

	@Override
	public void setTitle(int title) {
		if (mParent != null)
			mParent.setTitle(title);
		else
			super.setTitle(title);
	}

	@Override
	public void setLeftBack() {
		if (mParent != null)
			mParent.setLeftBack();
		else
			super.setLeftBack();
	}

	@Override
	public void setLeftNavNone() {
		if (mParent != null)
			mParent.setLeftNavNone();
		else
			super.setLeftNavNone();
	}

	@Override
	public void setLeftNaviImg(int resid) {
		if (mParent != null)
			mParent.setLeftNaviImg(resid);
		else
			super.setLeftNaviImg(resid);
	}

	@Override
	public void setLeftOnClick(View.OnClickListener listener) {
		if (mParent != null)
			mParent.setLeftOnClick(listener);
		else
			super.setLeftOnClick(listener);
	}

	@Override
	public void setMenu(int menuId) {
		if (mParent != null)
			mParent.setMenu(menuId);
		else
			super.setMenu(menuId);
	}

	@Override
	public void setMenuOnClick(Toolbar.OnMenuItemClickListener onMenuItemClickListener) {
		if (mParent != null)
			mParent.setMenuOnClick(onMenuItemClickListener);
		else
			super.setMenuOnClick(onMenuItemClickListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mCreated = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mOnSelect) {
			onSelected();
			// Cleared so that a selection is delivered only once, either here or in
			// setUserVisibleHint.
			mOnSelect = false;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming hidden does nothing; only a change to visible selects the page.
		if (isVisibleToUser) {
			mOnSelect = true;
			if (mCreated) {
				onSelected();
				mOnSelect = false;
			}

		}
	}

}
