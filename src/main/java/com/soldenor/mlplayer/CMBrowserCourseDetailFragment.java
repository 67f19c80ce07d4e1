/*
 * Shows one child category of the course catalogue as a row of subcategory filters above tabbed
 * course lists. The arguments index and childIndex pick a CMCategoryItem from CMCategory.
 * CateAdapter fills a three-column grid with an "all" entry and the subcategories, and MyAdapter
 * fills a ViewPager with one CMBrowserInnerFragment per tab. Each page is built with the current
 * cateStr, so picking a filter changes cateStr and refreshViewPager then rebuilds every page. A
 * subcategory that has children of its own also opens a dialog with a nested CateAdapter. Each
 * page is added as an AppBarLayout offset listener when it is built and removed when the pages are
 * cleared or the view is destroyed.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.train.CMSignInfoFragment;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CMBrowserCourseDetailFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener  {

	/**
	 * Position of the parent category in CMCategory; stays 0 when there are no arguments.
	 */
	private int index  ;
	private MyAdapter mAdapter = null;
	CMCategoryItem mItem = null;
	private ViewPagerCustom mViewPager = null;
	private SmartTabLayout rbgTab = null;
	/**
	 * Position of the shown child inside the parent category.
	 */
	private int childIndex = 0;
	AppBarLayout mAppBarLayout = null;
	RecyclerView recyclerView;
	CateAdapter cateAdapter = null;
	/**
	 * ID of the category that currently filters the pages; it starts as the child's own ID and
	 * changes when a grid or dialog entry is clicked.
	 */
	String cateStr = null;
	public static CMBrowserCourseDetailFragment newInstance( int index, int childIndex ){
		CMBrowserCourseDetailFragment frag = new CMBrowserCourseDetailFragment();
		Bundle bd = new Bundle();
		bd.putInt("index", index);
		bd.putInt("childIndex", childIndex);
		frag.setArguments(bd);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bd = getArguments();
		if ( bd != null ){
			index = bd.getInt("index");
			childIndex = bd.getInt("childIndex");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate( R.layout.ui_browser_course_detail, container, false );
		return v;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//get cate item
		CMCategoryItem item = CMCategory.GetInstance().get(index);
		// If either lookup fails, the method returns before the pager, tabs and grid are set up.
		if ( item == null )
			return;
		mItem = ( CMCategoryItem )item.GetItem(childIndex );
		if ( mItem == null )
			return ;
		cateStr = mItem.GetID();
		setTitle(mItem.GetTitle());
		// The adapter is only created when mAdapter is null, so it outlives a destroyed and
		// recreated view together with its cached pages.
		if ( mAdapter == null )
			mAdapter = new MyAdapter( getChildFragmentManager() );
		// Inside CMMainUI the left button shows the user's head image and opens the side menu; in
		// any other activity it goes back.
		if ( getActivity() instanceof CMMainUI ){
			setLeftNaviImg(Uri.parse(CMMyInfo.GetInstance().GetHeadimage()));
			setLeftOnClick( new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					((CMMainUI)getActivity()).OpenLeftMenu();
				}
			});
		}
		else
			setLeftBack();
		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerCourse);
		mViewPager.setAdapter(mAdapter);
		rbgTab = (SmartTabLayout)getView().findViewById(R.id.radiogroup);
		rbgTab.setViewPager(mViewPager);

		recyclerView = (RecyclerView)getView().findViewById(R.id.recyclerView);
		GridLayoutManager localGridLayoutManager = new GridLayoutManager(getActivity(), 3);
		recyclerView.setLayoutManager(localGridLayoutManager);
		cateAdapter = new CateAdapter(mItem, false);
		recyclerView.setAdapter( cateAdapter);
		// A category with no children has no grid entries, so the grid is hidden.
		if ( cateAdapter.getItemCount() == 0 )
			recyclerView.setVisibility(View.GONE);
		mAppBarLayout = (AppBarLayout) getView().findViewById(R.id.appbar);
	}

	@Override
	public void onDestroyView() {
		if ( mViewPager != null ){
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		if ( mAdapter != null && mAppBarLayout != null ){
			// getItem builds any page that does not exist yet, which registers it on the app bar,
			// so the loop ends with every page unregistered.
			for(int i = 0; i < mAdapter.getCount(); i++){
				mAppBarLayout.removeOnOffsetChangedListener((CMBrowserNewFragment.CMBrowserInnerFragment)mAdapter.getItem(i));
			}
		}
		super.onDestroyView();
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Only request code 2 with RESULT_OK and a non-empty "signId" extra opens the sign-info
		// screen.
		if ( requestCode == 2 ){
			if ( resultCode == Activity.RESULT_OK ){
				String strID = data.getStringExtra("signId");
				if ( strID != null && strID.length()!= 0){
					CMSignInfoFragment frag = CMSignInfoFragment.newInstance(strID, 1, -1);
					((BaseActivity)getActivity()).PushFragmentToDetails(frag);
				}
			}
		}
	}

	/**
	 * Caches one page per tab in mFragments. Tab titles come from the string resource ids in
	 * R.array.tab_course and the page tags from R.array.tab_course_tag, matched by position, so
	 * the tag array must have at least as many entries as there are titles.
	 */
	private class MyAdapter extends FragmentPagerAdapter{

		private ArrayList<CMBrowserNewFragment.CMBrowserInnerFragment> mFragments = null;
		private FragmentManager  fm = null;
		List<Integer> titleList = null;
		String[] titleTag = null;
		public MyAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
			mFragments = new ArrayList< CMBrowserNewFragment.CMBrowserInnerFragment >();
			titleList = new ArrayList<Integer>();
			TypedArray t = getResources().obtainTypedArray(R.array.tab_course);
			for (int i = 0, count = t.length(); i < count; i++)
				titleList.add(t.getResourceId(i, 0));
			t.recycle();
			titleTag = getResources().getStringArray(R.array.tab_course_tag);
		}

		private CMBrowserNewFragment.CMBrowserInnerFragment newItem(int position) {
			// Each page gets this fragment, the "course" type, the current cateStr, the parent
			// index and the tab's tag, so a page built before cateStr changes keeps the old
			// filter.
			CMBrowserNewFragment.CMBrowserInnerFragment fg = CMBrowserNewFragment.CMBrowserInnerFragment.newInstanceOrder(CMBrowserCourseDetailFragment.this,"course", cateStr, CMBrowserCourseDetailFragment.this.index, titleTag[position]);
			mAppBarLayout.addOnOffsetChangedListener(fg);
			return fg;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(titleList.get(position));
		}

		@Override
		public Fragment getItem(int position) {

			Fragment fg = null;
			// Returns a cached page when there is one; a null slot falls through and is rebuilt.
			if ( mFragments.size() > position ){
				fg = mFragments.get(position);
				if ( fg != null ){
					return fg;
				}
			}
			// Pads with nulls so set works: with size 1 and position 3, three nulls are added to
			// reach size 4.
			while( mFragments.size() <= position )
				mFragments.add(null);
			fg = newItem(position);
			mFragments.set(position, (CMBrowserNewFragment.CMBrowserInnerFragment) fg);
			return fg;
		}

		/**
		 * Unregisters and drops every cached page so the next getItem calls build fresh pages with
		 * the current cateStr.
		 */
		public void clear(){
			for (CMBrowserNewFragment.CMBrowserInnerFragment f : mFragments){
				if ( f != null && mAppBarLayout != null )
					mAppBarLayout.removeOnOffsetChangedListener(f);
			}
			mFragments.clear();
		}

		@Override
		public int getCount() {
			return titleList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Replaces the default handling so the cached instance is reused: a fragment that
			// already has a tag is reattached, anything else is added with a new tag.
			Fragment fragment = getItem(position);
			FragmentTransaction trans = fm.beginTransaction();
			if (fragment.getTag()!=null) {
				trans.attach(fragment);
			} else {
				// The int addition happens before the string concatenation, so container id 100 at
				// position 2 gives the tag "102".
				trans.add(container.getId(), fragment, container.getId() + position + "");
			}
			trans.commit();
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}
	}

	private void refreshViewPager() {
		// Goes to the first tab at once. After 300 ms it clears the cache and sets the adapter
		// again, so the pager and tab strip rebuild every page for the new cateStr.
		mViewPager.setCurrentItem(0);
		mViewPager.postDelayed(new Runnable() {
			@Override
			public void run() {
				mAdapter.clear();
				mViewPager.setAdapter(mAdapter);
				rbgTab.setViewPager(mViewPager);
				mAdapter.notifyDataSetChanged();
			}
		}, 300);
	}

	public static class ViewHolder extends XRecyclerView.ViewHolder {
		TextView textView = null;
		public ViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
			super(itemView);
			textView = (TextView) itemView.findViewById(R.id.textView);
			setOnItemClickListener(onItemClickListener);
		}
	}

	/**
	 * Position 0 is the "all" entry for mItem itself, and position n shows child n-1. Clicking an
	 * entry sets cateStr and refreshes the pager unless that entry is already selected.
	 */
	public class CateAdapter extends RecyclerView.Adapter<CMBrowserCourseDetailFragment.ViewHolder> {
		public static final int DEF_COL = 3;
		private CMCategoryItem mItem = null;
		private int selectedIndex = 0;
		private boolean mIsDialog = false;
		private Dialog cateDialog = null;
		/**
		 * Holds one dialog adapter per child ID and reuses it, so a reopened dialog keeps its
		 * selection.
		 */
		private Map<String, CateAdapter> childAdapters = null;
		private XRecyclerView.OnItemClickListener onItemClickListener;

		public CateAdapter(CMCategoryItem item, boolean isDialog){
			mItem = item;
			mIsDialog = isDialog;
			childAdapters = new HashMap<String, CateAdapter>();
			onItemClickListener = new XRecyclerView.OnItemClickListener() {
				@Override
				public void onItemClick(View v, int position) {
					// A dialog-mode adapter closes its dialog on any click, but only if
					// setCateDialog gave it one.
					if (isDialog && cateDialog != null) {
						cateDialog.dismiss();
					}
					if (position == 0) {
						if (selectedIndex == position)
							return;
						cateStr = mItem.GetID();
						refreshViewPager();
					} else {
						CMCategoryItem item = (CMCategoryItem) mItem.GetItem(position-1);
						// In the grid, a child that has children of its own opens a dialog with
						// its nested adapter. The child is still applied as the filter below
						// unless it is already selected.
						if ( item.GetItemCount() != 0 ) {
							if (!isDialog) {
								CateAdapter childAdpater = childAdapters.get(item.GetID());
								if (childAdpater == null) {
									childAdpater = new CateAdapter(item, true);
									childAdapters.put(item.GetID(), childAdpater);
								}
								// Choosing a different grid entry resets the nested dialog to its
								// "all" entry.
								if (selectedIndex != position) {
									childAdpater.setSelectedIndex(0);
								}
								DialogUtils.createRecyclerDialog(v.getContext(), childAdpater, 3);
							}
						}

						if (selectedIndex == position) {
							return;
						}

						cateStr = item.GetID();
						refreshViewPager();
					}
					// Reached only when the selection changed; the rebind moves the highlight.
					selectedIndex = position;
					notifyDataSetChanged();
				}
			};
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = null;
			if (mIsDialog)
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_course_cate_detail_dialog, parent, false);
			else
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_course_cate_detail, parent, false);

			ViewHolder vh = new ViewHolder(v, onItemClickListener);
			return vh;
		}

		public void setCateDialog(Dialog cateDialog) {
			this.cateDialog = cateDialog;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			if (position == 0)
				holder.textView.setText(R.string.all);
			else {
				CMCategoryItem item = (CMCategoryItem) mItem.GetItem(position - 1);
				holder.textView.setText(item.GetTitle());
			}
			if ( selectedIndex == position )
				holder.textView.setSelected(true);
			else
				holder.textView.setSelected( false );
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
			// Shows at most 14 children plus the "all" entry: 20 children give 15 items, 5 give 6,
			// and no children give 0, with no "all" entry.
			int cnum = mItem.GetItemCount();
			if (cnum != 0) {
				if ( cnum > 14 )
					cnum = 14;
				cnum += 1;
			}
			return cnum;
		}
	}
}
