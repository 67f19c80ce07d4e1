/*
 * Shows a tabbed browser for one category taken from the CMCategory singleton. The outer fragment
 * finds the category from its index and childIndex arguments, then gives each front child category
 * a page in a ViewPager. Most pages are CMBrowserInnerFragment instances, each with an
 * XRecyclerView fed by a BrowserAdapter. A pull-refresh on that adapter calls back into the page's
 * LoadData, which reuses or creates a CMBrowser, picks a request kind and gets results in
 * OnUpdateDataFinish. Index -2 is a special mode: one untitled page loaded through
 * RequestPisitionCourse, no tab strip, and the source string as the title.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.CMCategoryItem;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.train.CMMyTrainListFragment;
import com.soldenor.mlplayer.train.CMSignInfoFragment;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.mlplayer.zxing.CaptureActivity;
import com.soldenor.zyhy.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CMBrowserNewFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener {
	/**
	 * Set by whichever inner page the pager last made visible to the user, in setUserVisibleHint.
	 */
	public BaseFragment currentInnerFragment = null;

	private MyAdapter mAdapter = null;

	/**
	 * The category whose front children become the tabs; unused when index is -2.
	 */
	CMCategoryItem mItem = null;
	private String mSource = "";

	private ViewPagerCustom mViewPager = null;
	private SmartTabLayout rbgTab = null;

	/**
	 * Position in CMCategory; the value -2 selects the single-page mode instead of a category.
	 */
	private int index = 0;

	/**
	 * childIndex is not stored here, so onCreate reads its default of -1 and uses the top-level
	 * category.
	 */
	public static CMBrowserNewFragment newInstance(int index, String source) {
		CMBrowserNewFragment fragment = new CMBrowserNewFragment();
		Bundle bd = new Bundle();
		bd.putInt("index", index);
		bd.putString("string", source);
		fragment.setArguments(bd);
		return fragment;
	}

	/**
	 * -1 means the category at index is shown itself; any other value selects that child of it.
	 */
	int childIndex = -1;

	public static CMBrowserNewFragment newInstance(int index,
			int childIndex, String source) {
		CMBrowserNewFragment fragment = new CMBrowserNewFragment();
		Bundle bd = new Bundle();
		bd.putInt("index", index);
		bd.putInt("childIndex", childIndex);
		bd.putString("string", source);
		fragment.setArguments(bd);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		CMCategory pCat = CMCategory.GetInstance();
		Bundle bd = this.getArguments();
		if (bd != null) {
			mSource = bd.getString("string");
			index = bd.getInt("index");
			childIndex = bd.getInt("childIndex",-1);
		}
		// Starts as an empty item, which stays in place for index -2; otherwise it is replaced
		// from the singleton, possibly by null.
		mItem = new CMCategoryItem();

		if (childIndex == -1) {
			if (index != -2) {
				mItem = pCat.get(index);
				if (mItem == null) {

				}
			}
		} else {
			CMCategoryItem item = pCat.get(index);
			if (item != null)
				mItem = (CMCategoryItem) item.GetItem(childIndex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_browser, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup goes ahead in special mode, when a child was asked for or mItem was found, or when
		// the singleton has an entry at index; otherwise no pager adapter is attached.
		if (index == -2 || (childIndex != -1 || mItem != null)
				|| CMCategory.GetInstance().get(index) != null) {
			// The child is looked up again here; if it can't be found, setup stops before the
			// title, menu and pager are set.
			if (childIndex != -1) {
				CMCategoryItem item = CMCategory.GetInstance().get(index);
				if (item != null)
					mItem = (CMCategoryItem) item.GetItem(childIndex);
				if (mItem == null)
					return;
			}
			// Reused across view recreation; the child fragment manager makes the pages nested
			// fragments of this one.
			if (mAdapter == null) {
				mAdapter = new MyAdapter(this.getChildFragmentManager());
			}

			// Inside the main UI the left button shows the user's head image and opens the side
			// menu; elsewhere it acts as back.
			if (getActivity() instanceof CMMainUI) {
				setLeftNaviImg(Uri.parse(CMMyInfo.GetInstance().GetHeadimage()));
				setLeftOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						((CMMainUI) getActivity()).OpenLeftMenu();
					}

				});
			} else {
				setLeftBack();
			}

			if (index != -2) {
				setTitle(mItem.GetTitle());
				// A source containing "course" selects the course menu, anything else the general
				// one; one listener serves both.
				if(mSource.contains("course")){
					setMenu(R.menu.menu_browser_course);
				}else
					setMenu(R.menu.menu_browser_new);
				setMenuOnClick(new Toolbar.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.menu_search:
							// The search type follows the category's own type, not mSource.
							if (mItem.GetType().equals("course")) {
								CMSearchListFragment fragment = CMSearchListFragment.newInstance(
										CMSearchListFragment.SEARCH_TYPE_COURSE, null, true);
								((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
							} else {
								CMSearchListFragment fragment = CMSearchListFragment.newInstance(
										CMSearchListFragment.SEARCH_TYPE_NEWS, null, true);
								((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
							}
							break;
						case R.id.menu_qrcode:
							Intent intent = new Intent(getActivity(),
									CaptureActivity.class);
							Bundle bd = new Bundle();
							// Registering this fragment as the activity's result listener routes
							// the scanner's result to onFragmentResult under request code 2.
							bd.putInt("mode",
									0);
							intent.putExtras(bd);
							((BaseActivity) getActivity())
									.setmFragListener(CMBrowserNewFragment.this);
							((BaseActivity) getActivity()).startActivityForResult(
									intent, 2);
							break;
						}
						return true;
					}
				});
			} else {
				setTitle(mSource);
			}

			mViewPager = (ViewPagerCustom) getView().findViewById(
					R.id.contentViewPagerCourse);
			mViewPager.setAdapter(mAdapter);

			rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
			rbgTab.setViewPager(mViewPager);

			// Tabs are hidden when there is a single page, which is always the case for index -2.
			if (index == -2 || mAdapter.getCount() < 2)
				rbgTab.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		CMGeneral pUnread = new CMGeneral();
	}

	@Override
	public void onDestroyView() {
		// Detaching lets the pager drop its pages with the view; mAdapter is kept for the next
		// onActivityCreated.
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		super.onDestroyView();
	}

	/**
	 * List adapter that also answers the list's refresh and load-more callbacks. It holds its page
	 * weakly; the inherited content handler it reads is created by the page in LoadData.
	 */
	public static class BrowserAdapter extends ItemAdapter implements
			XRecyclerView.IXListViewListener {
		private int mCurPos = -1;

		public BrowserAdapter(Context context, String type, CMBrowserInnerFragment fragment) {
			super(context);
			mStype = type;
			fragWeak = new WeakReference<CMBrowserNewFragment.CMBrowserInnerFragment>(fragment);
		}

		public void SetCurPos(int npos) {
			mCurPos = npos;
		}

		public int GetCurPos() {
			return mCurPos;
		}

		@Override
		public void SelectItem(TBrowserItem item) {
			CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;
			boolean bInfo = false;
			if (item != null) {
				// Plain courses open their info page, everything else is navigated generically
				if (item.GetFlag().equals("course")
						&& item.GetModel() == 0) {
					bInfo = true;
				}

				if (bInfo) {
					CMGlobal.getInstance().mBrowserUIData.browser = mContenthandler;

					CMGlobal.getInstance().mBrowserUIData.item = item;
					CMCourseInfoFragment fragment = CMCourseInfoFragment
								.newInstance(-1, item.GetID(), item.GetModel(),fragWeak.get().mMode == 1);
					((BaseActivity) mContext).PushFragmentToDetails(fragment);
				} else
					CMGlobal.getInstance().NavgateItem(mContext, item, -1,fragWeak.get().mMode == 1);
			}
		}

		@Override
		public void onRefresh() {
			fragWeak.get().LoadData(isRefresh);
			isRefresh = true;
		}

		@Override
		public void onLoadMore() {
			if (mContenthandler != null) {
				CMBrowser mBrowser = (CMBrowser)mContenthandler;
				mBrowser.RequestMore();
			}
		}

		@Override
		public boolean hasMore() {
			if (mContenthandler != null && !mContenthandler.IsEnd())
				return true;
			else
				return false;
		}
		
		/**
		 * Set by the page before each refreshData it starts, and left true after every onRefresh.
		 */
		public boolean isRefresh = false;
		
		View mHead = null;
		ViewPagerCustom mFlipper = null;
		TextView mHeadTitle = null;
		RadioGroup mHeadRadio = null;

		String mStype = new String();

		WeakReference<CMBrowserInnerFragment> fragWeak = null; 
	}

	/**
	 * One list page of the browser. It loads lazily, either when first created with an empty list
	 * or when selected, and it rebinds itself as the CMBrowser listener on every load.
	 */
	public static class CMBrowserInnerFragment extends PageFragment implements
			IMCommon.IMUpdateDataListener,AppBarLayout.OnOffsetChangedListener{
		private XRecyclerView mlistView = null;
		private BrowserAdapter mAdapter = null;
		private String mType = new String();
		private String mID = new String();

		private CMBrowser mBrowser = null;

		public CMBrowserInnerFragment() {}
		
		@SuppressLint("all")
		public CMBrowserInnerFragment(BaseFragment parent) {
			super(parent);
		}

		/**
		 * Mode 0 with no order, so LoadData picks the request from the ID alone.
		 */
		public static CMBrowserInnerFragment newInstance(BaseFragment parent,String sType,
				String sID, int index) {
			CMBrowserInnerFragment THIS = new CMBrowserInnerFragment(parent);
			Bundle bd = new Bundle();
			bd.putString("type", sType);
			bd.putString("id", sID);
			bd.putInt("mode", 0);
			bd.putInt("index", index);
			THIS.setArguments(bd);
			return THIS;
		}
		
		/**
		 * Same as newInstance, plus a sort order that LoadData prefers over a plain request when
		 * the ID is not empty.
		 */
		public static CMBrowserInnerFragment newInstanceOrder(BaseFragment parent,String sType,
				String sID, int index, String order) {
			CMBrowserInnerFragment THIS = new CMBrowserInnerFragment(parent);
			Bundle bd = new Bundle();
			bd.putString("type", sType);
			bd.putString("id", sID);
			bd.putInt("mode", 0);
			bd.putInt("index", index);
			bd.putString("order", order);
			THIS.setArguments(bd);
			return THIS;
		}

		/**
		 * This overload always stores mode 1, which makes LoadData issue RequestTrain.
		 */
		public static CMBrowserInnerFragment newInstance(BaseFragment parent,String sType,
				String sID, int index, int mode) {
			CMBrowserInnerFragment THIS = new CMBrowserInnerFragment(parent);
			Bundle bd = new Bundle();
			bd.putString("type", sType);
			bd.putString("id", sID);
			bd.putInt("mode", 1);
			bd.putInt("index", index);
			THIS.setArguments(bd);
			return THIS;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle bd = this.getArguments();
			if (bd != null) {
				mType = bd.getString("type");
				mID = bd.getString("id");
				index = bd.getInt("index");
				// Stays null when the factory put no "order"; LoadData checks for null and empty.
				mOrder = bd.getString("order");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.list, container, false);
			return v;
		}

		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			if (isVisibleToUser) {
				if (getParentFragment() != null){
					if (getParentFragment() instanceof CMBrowserNewFragment)
						((CMBrowserNewFragment) getParentFragment()).currentInnerFragment = this;
				}
				if(mAdapter != null)
					mAdapter.startScroll();
				}
			else{
				if(mAdapter != null)
					mAdapter.cancelScroll();
			}
		}

		@Override
		public void selectFirstOfList() {
			super.selectFirstOfList();
			if(mlistView != null && mlistView.getItemCount() > 0)
				mlistView.smoothScrollToPosition(0);
		}

		@Override
		public void onDestroyView() {
			if (mBrowser != null) {
				mBrowser.Cancel();
			}
			if (mAdapter.mContenthandler != null) {
				mAdapter.mContenthandler.Cancel();
			}

			if (mlistView != null) {
				mlistView.setAdapter(null);
				mlistView = null;
			}
			super.onDestroyView();
		}

		@Override
		public void onResume() {
			super.onResume();
			// Redraws in case the data changed while the page was paused.
			if(mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onPause(){
			super.onPause();
			if(mAdapter != null)
				mAdapter.cancelScroll();
		}
		

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The mode is read here rather than in onCreate; the first LoadData can only run after
			// this point.
			mMode = getArguments().getInt("mode", 0);
			mlistView = (XRecyclerView) getView()
					.findViewById(R.id.list);
			if (mAdapter == null) {
				mAdapter = new BrowserAdapter(getActivity(), mType,this);
			}
			
			mlistView.setAdapter(mAdapter);
			mlistView.setmIXListViewListener(mAdapter);
			mlistView.setLayoutManager(new LinearLayoutManager(getActivity()));
			mlistView.setItemAnimator(new DefaultItemAnimator());
			// The first load is posted so it runs after layout; refreshData leads to onRefresh and
			// then LoadData. In special mode isRefresh is true, so that first load skips
			// SetRequestType(1).
			if(mAdapter.getItemCount() == 0&& mNeedLoad){
				mNeedLoad = false;
				getView().post(new Runnable() {
					
					@Override
					public void run() {
						if(index == -2)
							mAdapter.isRefresh = true;
						else
							mAdapter.isRefresh = false;

						if(mlistView != null)
							mlistView.refreshData();
					}
				});
			}
		}

		@Override
		protected void emptyRefresh() {
			super.emptyRefresh();
			mlistView.refreshData();
		}
		
		private int mMode = 0;
		
		/**
		 * Creates the handler only once and binds it each time. Requests are chosen in order: mode
		 * 1 gives a train request with type 0, overriding any type 1 set just before; an empty ID
		 * gives RequestPisitionCourse; a non-empty order gives RequestOrderBy; otherwise Request.
		 * Example: mode 0, ID "", so the position course request is used.
		 */
		public void LoadData(boolean bRefresh) {
			if (mAdapter.mContenthandler == null){
				mAdapter.mContenthandler = new CMBrowser(this);
			}
			mAdapter.mContenthandler.SetListener(this, null);
			mBrowser = (CMBrowser) mAdapter.mContenthandler;
			if (!bRefresh){
				mBrowser.SetRequestType(1);
			}
			if (mMode == 1) {
				mBrowser.SetRequestType(0);
				mBrowser.RequestTrain(mType, mID);
			} else if (mID.equals("")) {
				mBrowser.RequestPisitionCourse();
			}else if(mOrder != null&& mOrder.length() != 0){
				mBrowser.RequestOrderBy(mType, mID,mOrder);
			}else{
				mBrowser.Request(mType, mID);
			}
			if (!bRefresh)
				mAdapter.notifyDataSetChanged();
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		@Override
		public void OnUpdateDataFinish(int nType) {
			if(getView() == null)
				return;
			cancelWait();
			mlistView.finishLoad(EmptyType.Empty, nType);
			mAdapter.notifyDataSetChanged();
			mAdapter.startScroll();
			mNeedLoad = false;
			showCallbackMsg(nType);
		}

		@Override
		protected void onSelected() {
			if(getView() != null && mAdapter.getItemCount() == 0){
				mNeedLoad = false;
				getView().post(new Runnable() {
					
					@Override
					public void run() {
						if(getView() != null){
							if(index == -2)
								mAdapter.isRefresh = true;
							else
								mAdapter.isRefresh = false;

							if(mlistView != null)
								mlistView.refreshData();
						}
					}
				});
			}else
				mNeedLoad = true;
		}
		/**
		 * Blocks a second automatic first load after one has been started or finished.
		 */
		boolean mNeedLoad = true;
		/**
		 * Copied from the arguments; -2 makes the first load count as a refresh.
		 */
		int index = 0;

		String mOrder = null;
		
		@Override
		public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
			if (getView() == null)
				return;
		}
	}

	/**
	 * Pager adapter that creates each page once and keeps it in mFragments by position.
	 */
	private class MyAdapter extends FragmentPagerAdapter {

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		/**
		 * A child with ID "11" gets a CMMyTrainListFragment instead of a list page; special mode
		 * always gets a course page with an empty ID.
		 */
		private Fragment newItem(int position) {
			PageFragment fragment;
			if (index == -2) {
				fragment = CMBrowserInnerFragment.newInstance(CMBrowserNewFragment.this,"course", "",
						index);
			} else {
				CMCategoryItem pChild = (CMCategoryItem) mItem
						.GetItem(position);
				if (pChild != null && pChild
						.GetID().equals("11")) {
					fragment = CMMyTrainListFragment.newInstance(1);
				} else {
					String sID = pChild
							.GetID();

					fragment = CMBrowserInnerFragment.newInstance(CMBrowserNewFragment.this,mItem.GetType(),sID, index);
				}
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if(index == -2)
				return "";
			CMCategoryItem pChild = (CMCategoryItem) mItem.GetItem(position);
			// Tab titles come from the child at the same position that newItem used.
			return pChild.GetTitle();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Returns the cached page when one exists at this position.
			if (mFragments.size() > position) {
				fragment = mFragments.get(position);
				if (fragment != null) {
					return fragment;
				}
			}
			// Pads with nulls so set() has a slot. Example: size 1 and position 3 adds slots 1 to
			// 3, then fills slot 3.
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
			fragment = newItem(position);
			mFragments.set(position, fragment);

			return fragment;

		}

		@Override
		public int getCount() {
			if(index == -2)
				return 1;
			// Only front children become pages; special mode always has one page.
			return mItem.FrontChildItemCount();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);

		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				String id = data.getStringExtra("signId");
				if (id == null || id.length() == 0)
					return;
				CMSignInfoFragment fragment = CMSignInfoFragment.newInstance(id,
						1, -1);
				((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
			}
			break;
		}
	}

}
