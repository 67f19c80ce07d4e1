/*
 * Shows a course browser for one category: a tab strip over a view pager of inner list fragments,
 * plus a flow row of category tags above them. The category comes from the CMCategory singleton at
 * the index given in the arguments. Tapping a tag opens a dialog of its child categories. Choosing
 * one replaces the trailing tags, sets cateStr and rebuilds every pager page so that each inner
 * fragment is created with the new filter. Each inner fragment is registered as an offset listener
 * on the app bar, and the registrations are removed when the view is destroyed.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldenor.mlplayer.CMBrowserNewFragment.CMBrowserInnerFragment;
import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.train.CMSignInfoFragment;
import com.soldenor.mlplayer.ui.FlowLayout;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also receives activity results that BaseActivity relays through onFragmentResult.
 */
public class CMBrowserCourseFragment1 extends BaseFragment implements
		BaseActivity.OnFragmentResultListener {
	public BaseFragment currentInnerFragment = null;
	/**
	 * Position of the category in the CMCategory singleton; it is also handed to every inner
	 * fragment.
	 */
	private int index;
	private MyAdapter mAdapter = null;
	CMCategoryItem mItem = null;

	private ViewPagerCustom mViewPager = null;
	private SmartTabLayout rbgTab = null;
	AppBarLayout mAppBarLayout = null;
	FlowLayout flowLayout = null;
	/**
	 * Category filter passed to inner fragments when they are built: "all" for the root tag,
	 * otherwise the chosen tag's ID.
	 */
	String cateStr = null;

	/**
	 * 创建一个CMBrowserCourseFragment1实例，并包含初始化页面位置
	 */
	public static CMBrowserCourseFragment1 newInstance(int index, String cateStr) {
		CMBrowserCourseFragment1 f = new CMBrowserCourseFragment1();
		// Stored under the keys "index" and "string"; onCreate reads back "index".
		Bundle bd = new Bundle();
		bd.putInt("index", index);
		bd.putString("string", cateStr);
		f.setArguments(bd);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CMCategory pCat = CMCategory.GetInstance();
		Bundle bd = getArguments();
		// Without arguments index stays 0, so the first category is used.
		if (bd != null) {
			index = bd.getInt("index");
		}
		mItem = pCat.get(index);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_browser_course1, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Looks the category up again if onCreate left mItem null.
		if (mItem == null) {
			mItem = CMCategory.GetInstance().get(index);
		}
		// The adapter outlives view recreation and uses the child fragment manager, so the pages
		// belong to this fragment.
		if (mAdapter == null) {
			mAdapter = new MyAdapter(getChildFragmentManager());
		}

		// 初始化标题
		setTitle(mItem.GetTitle());
		// Each new view starts unfiltered, which matches the tag row starting with only the root
		// category.
		cateStr = "all";
		// Inside the main screen the left button shows the user's head image and opens the side
		// menu; in any other activity it acts as back.
		if (getActivity() instanceof CMMainUI) {
			setLeftNaviImg(Uri.parse(CMMyInfo.GetInstance().GetHeadimage()));
			setLeftOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((CMMainUI) getActivity()).OpenLeftMenu();
				}
			});
		} else {
			setLeftBack();
		}
		mAppBarLayout = (AppBarLayout) getView().findViewById(R.id.appbar);
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
		// A behavior whose canDrag returns false means dragging the app bar itself does not scroll
		// it.
		AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
		behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
			@Override
			public boolean canDrag(AppBarLayout appBarLayout) {
				return false;
			}
		});
		params.setBehavior(behavior);

		// 初始化菜单
		setMenu(R.menu.menu_browser_new);
		setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				// Opens course search in the details area via PushFragmentToDetailsWithPopAll.
				case R.id.menu_search: {
					CMSearchListFragment fragment = CMSearchListFragment
							.newInstance(CMSearchListFragment.SEARCH_TYPE_COURSE, null, true);
					((BaseActivity) getActivity())
							.PushFragmentToDetailsWithPopAll(fragment);
					break;
				}
				default:
					break;
				}
				return true;
			}
		});

		mViewPager = (ViewPagerCustom) getView().findViewById(
				R.id.contentViewPagerCourse);
		mViewPager.setAdapter(mAdapter);
		rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
		rbgTab.setViewPager(mViewPager);
		flowLayout = (FlowLayout) getView().findViewById(R.id.flowLayout);
		// Created once, holding the fragment's category as its only tag.
		if (tagAdapter == null) {
			tagAdapter = new TagAdapter(mItem);
		}
		flowLayout.setAdapter(tagAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// getItem builds any tab page not yet made, so every tab's fragment exists and is
		// registered after this loop.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mAppBarLayout
					.addOnOffsetChangedListener((CMBrowserInnerFragment) mAdapter
							.getItem(i));
		}
	}

	@Override
	public void onDestroyView() {
		// The adapter is detached before the reference is dropped; the loop below then unregisters
		// each page from the app bar.
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			mAppBarLayout
					.removeOnOffsetChangedListener((CMBrowserInnerFragment) mAdapter
							.getItem(i));
		}
		super.onDestroyView();
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2 with RESULT_OK and a non-empty "signId" extra opens the sign info
		// page.
		if (requestCode == 2) {
			if (Activity.RESULT_OK == resultCode) {
				String id = data.getStringExtra("signId");
				if (id != null && id.length() != 0) {
					CMSignInfoFragment f = CMSignInfoFragment.newInstance(id, 1, -1);
					BaseActivity act = (BaseActivity)getActivity();
					act.PushFragmentToDetails(f);
				}
			}
		}
	}

	/**
	 * Keeps one inner fragment per tab in mFragments. The tab count and title strings come from
	 * R.array.tab_course, and titleTag gives each tab's order tag by position.
	 */
	private class MyAdapter extends FragmentPagerAdapter {
		private ArrayList<CMBrowserInnerFragment> mFragments = null;
		private FragmentManager fm = null;
		List<Integer> titleList = null;
		String[] titleTag = null;
		public MyAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
			mFragments = new ArrayList<CMBrowserInnerFragment>();
			titleList = new ArrayList<Integer>();
			// Title resource IDs are copied out so the TypedArray can be recycled at once.
			TypedArray array = getResources().obtainTypedArray(R.array.tab_course);
			int count = array.length();
			for(int i=0;i < count;i++) {
				titleList.add(array.getResourceId(i, 0));
			}
			array.recycle();
			titleTag = getResources().getStringArray(R.array.tab_course_tag);
		}

		/**
		 * Built with the current cateStr and this tab's tag, then registered with the app bar.
		 */
		private CMBrowserInnerFragment newItem(int position) {
			CMBrowserInnerFragment fg = CMBrowserInnerFragment.newInstanceOrder(
					CMBrowserCourseFragment1.this, "course", cateStr, index,titleTag[position]);
			mAppBarLayout
					.addOnOffsetChangedListener(fg);
			return fg;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titleList.get(position));
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Returns the cached page if there is one. Otherwise it pads the list with nulls up to
			// position and fills that slot; from an empty list, position 2 gives [null, null,
			// page].
			if (mFragments.size() > position) {
				fragment = mFragments.get(position);
				if (fragment != null) {
					return fragment;
				}
			}
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
			fragment = newItem(position);
			mFragments.set(position, (CMBrowserInnerFragment) fragment);
			return fragment;
		}

		/**
		 * Unregisters and forgets every cached page, so the next getItem calls build fresh pages
		 * that read the current cateStr.
		 */
		public void clear() {
			for (CMBrowserInnerFragment f : mFragments) {
				if (f != null) {
					mAppBarLayout.removeOnOffsetChangedListener(f);
				}
			}
			mFragments.clear();
		}

		@Override
		public int getCount() {
			return titleList.size();
		}

		/**
		 * The tag is the numeric sum of container ID and position turned into a string, e.g. ID
		 * 100 at position 2 gives "102". A fragment that already has a tag is reattached instead
		 * of added again.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			// 如不加ID，则每次创建的fragment都是新的，tag采用 与ViewPager相同的控制方法
			Fragment fragment = getItem(position);
			FragmentTransaction ft = fm.beginTransaction();
			if (fragment.getTag() != null) {
				ft.attach(fragment);
			} else {
				ft.add(container.getId(), fragment, ""
						+ (container.getId() + position));
			}
			ft.commit();
			return fragment;
		}

		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * Clearing the cache and setting the adapter again makes the pager ask for every page anew;
	 * the tab strip is rebound so it rebuilds its titles.
	 */
	private void refreshViewPager() {
		mAdapter.clear();
		mViewPager.setAdapter(mAdapter);
		rbgTab.setViewPager(mViewPager);
		mAdapter.notifyDataSetChanged();
	}

	TagAdapter tagAdapter = null;

	public static class ViewHolder {
		TextView textView;
	}

	/**
	 * Breadcrumb of chosen categories: position 0 is the fragment's own category and each later
	 * entry is a child picked from the one before it.
	 */
	public class TagAdapter extends BaseAdapter {
		private List<CMCategoryItem> mCateList = null;
		/**
		 * Dialog adapters keyed by tag position, kept so they can be reused when a tag is tapped
		 * again.
		 */
		private Map<Integer, CateAdapter> childAdapters = null;

		public TagAdapter(CMCategoryItem item) {
			mCateList = new ArrayList<CMCategoryItem>();
			mCateList.add(item);
			childAdapters = new HashMap<Integer, CateAdapter>();
		}

		@Override
		public int getCount() {
			return mCateList.size();
		}

		@Override
		public Object getItem(int position) {
			return mCateList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * An existing position is replaced and every later tag is dropped; for [A,B,C],
		 * setItem(1,X) leaves [A,X]. A position past the end appends, e.g. setItem(2,Y) on [A,B]
		 * gives [A,B,Y]. The row is then rebound, cateStr updated and the pager rebuilt.
		 */
		public void setItem(int position, CMCategoryItem item) {
			if (position <= getCount() - 1) {
				mCateList.set(position, item);
				int count = getCount();
				for (int i = count - 1; i > position; i--) {
					mCateList.remove(i);
				}
			} else {
				mCateList.add(item);
			}
			flowLayout.setAdapter(this);
			if (position == 0)
				cateStr = "all";
			else
				cateStr = item.GetID();
			refreshViewPager();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.li_cate_tag, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final CMCategoryItem item = (CMCategoryItem) getItem(position);
			holder.textView.setText(item.GetTitle());
			// Tags without children are disabled; the click handler checks the count again when
			// tapped.
			if (item.GetItemCount() > 0) {
				holder.textView.setEnabled(true);
				holder.textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CMCategoryItem item = (CMCategoryItem) getItem(position);
						if (item.GetItemCount() == 0)
							return;
						// A reused adapter only swaps its category and resets its selection when
						// the tag now holds a different ID.
						CateAdapter cateAdapter = childAdapters.get(position);
						if (cateAdapter == null) {
							cateAdapter = new CateAdapter(item, TagAdapter.this,
									position);
							childAdapters.put(position, cateAdapter);
						}
						cateAdapter.setItem(item);
						DialogUtils.createRecyclerDialog(v.getContext(),
								cateAdapter, CateAdapter.DEF_COL);
					}
				});
			} else {
				holder.textView.setEnabled(false);
			}
			return convertView;
		}
	}

	public static class CateHolder extends XRecyclerView.ViewHolder {
		TextView textView = null;

		public CateHolder(View itemView,
				XRecyclerView.OnItemClickListener onItemClickListener) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.textView);
			setOnItemClickListener(onItemClickListener);
		}
	}

	/**
	 * Row 0 is "all" and row n shows child n-1 of mItem. selectedIndex is -1 while nothing is
	 * highlighted.
	 */
	public class CateAdapter extends RecyclerView.Adapter<CateHolder> {
		/**
		 * 默认的列数
		 */
		public static final int DEF_COL = 3;
		private CMCategoryItem mItem = null;
		private int selectedIndex = -1;
		private Dialog cateDialog = null;
		private XRecyclerView.OnItemClickListener onItemClickListener;

		public CateAdapter(CMCategoryItem item, final TagAdapter tagAdapter,
				final int index) {
			super();
			mItem = item;
			// Row 0 re-applies the parent category at its own tag position unless it is already
			// selected. Any other row puts child position-1 at index+1; tapping row 2 on tag 0
			// sets tag 1 to child 1 and removes later tags.
			onItemClickListener = new XRecyclerView.OnItemClickListener() {
				@Override
				public void onItemClick(View v, int position) {
					// Dismisses only if a dialog was given through setCateDialog.
					if (cateDialog != null)
						cateDialog.dismiss();
					if (position == 0) {// 如果点击了全部，直接进行刷新
						if (selectedIndex == position) {
							return;
						}
						tagAdapter.setItem(index, mItem);
					} else {
						CMCategoryItem childItem = (CMCategoryItem) mItem
								.GetItem(position - 1);
						tagAdapter.setItem(index + 1, childItem);
					}
					selectedIndex = position;
					notifyDataSetChanged();
				}
			};
		}

		public void setCateDialog(Dialog cateDialog) {
			this.cateDialog = cateDialog;
		}

		/**
		 * Categories are compared by ID, so reopening the same tag keeps its highlighted row.
		 */
		public void setItem(CMCategoryItem item) {
			if (!mItem.GetID().equals(item.GetID())) {
				mItem = item;
				selectedIndex = -1;
				notifyDataSetChanged();
			}
		}

		@Override
		public CateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.li_course_cate_detail_dialog, parent, false);
			return new CateHolder(v, onItemClickListener);
		}

		@Override
		public void onBindViewHolder(CateHolder holder, int position) {
			if (position == 0) {
				holder.textView.setText(R.string.allseletor);
			} else {
				CMCategoryItem item = (CMCategoryItem) mItem
						.GetItem(position - 1);
				holder.textView.setText(item.GetTitle());
			}
			if (selectedIndex == position) {
				holder.textView.setSelected(true);
			} else {
				holder.textView.setSelected(false);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		@Override
		public int getItemCount() {
			// One extra row for "all"; a category with no children gives zero rows and no "all"
			// row.
			int count = mItem.GetItemCount();
			if (count != 0)
				count++;
			return count;
		}
	}
}
