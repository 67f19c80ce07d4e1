/*
 * Shows training registrations as a tabbed pager. The outer fragment reads a start position and an
 * optional title from its arguments, builds a pager adapter over the two TITLES pages, and binds a
 * tab strip to the pager. Pages are created lazily and cached by the adapter; position -1 switches
 * to a single-page history view with tabs and menu removed. Each inner list page loads through a
 * CMTrainApplyList that calls back into the fragment when a request ends, while the recycler
 * adapter renders rows and forwards refresh and load-more to that list. Tapping a row opens a
 * detail dialog whose result can remove the row and reload.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.PageFragment;
import com.soldenor.mlplayer.business.CMTrainApplyList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainApplyItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.zyhy.R;

import java.util.ArrayList;

/**
 * [培训报名列表]
 * 
 */
public class CMApplyListFragment extends BaseFragment {
	/**
	 * Tab labels in page order; index i is both the label of page i and, in newItem, the switch
	 * key choosing which fragment fills page i.
	 */
	public static final int[] TITLES = new int[] { R.string.train_noapply,
			R.string.trian_title };

	public static final String ARGS_CURRPOSITION = "currPosition";
	public static final String ARGS_TITLE = "title";

	private SmartTabLayout rbgTab = null;
	private ViewPagerCustom mViewPager = null;
	private MyAdapter mAdapter = null;

	/**
	 * Page shown first; clamped to at most 1 in onCreate, while -1 marks history mode, which
	 * getCount and newItem check.
	 */
	private int mCurCheckPosition = 0;
	String title = null;

	public CMApplyListFragment() {

	}

	/**
	 * Arguments go in a Bundle so they survive the fragment being recreated; the title replaces
	 * the default toolbar text.
	 */
	public static CMApplyListFragment newInstance(String title, int position) {
		CMApplyListFragment f = new CMApplyListFragment();

		Bundle bd = new Bundle();
		bd.putInt(ARGS_CURRPOSITION, position);
		bd.putString(ARGS_TITLE, title);
		f.setArguments(bd);

		return f;
	}

	/**
	 * No title is stored, so onActivityCreated falls back to the my_train string.
	 */
	public static CMApplyListFragment newInstance(int position) {
		CMApplyListFragment f = new CMApplyListFragment();

		Bundle bd = new Bundle();
		bd.putInt(ARGS_CURRPOSITION, position);
		f.setArguments(bd);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			title = getArguments().getString(ARGS_TITLE, null);
			mCurCheckPosition = getArguments()
					.getInt(ARGS_CURRPOSITION, 0);

			// Values past the last tab are clamped, e.g. 5 becomes 1, so setCurrentItem gets a
			// real page; negatives pass through so -1 still means history mode.
			if (mCurCheckPosition > 1) {
				mCurCheckPosition = 1;
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_examcenter, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Pages are added through the child fragment manager, so they belong to this fragment
		// rather than the activity.
		mAdapter = new MyAdapter(getChildFragmentManager(), getActivity());
		if (TextUtils.isEmpty(title)) {
			setTitle(getString(R.string.my_train));
		} else {
			setTitle(title);
		}
		// Inside CMMainUI the toolbar shows no navigation icon; in any other host it shows a back
		// button.
		if (getActivity() instanceof CMMainUI) {
			setLeftNavNone();
		} else {
			setLeftBack();
		}

		rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
		mViewPager = (ViewPagerCustom) getView().findViewById(
				R.id.contentViewPagerExam);
		mViewPager.setAdapter(mAdapter);

		// Normal mode: the menu item pushes a new instance of this fragment with position -1,
		// which is the applied-history view.
		if (mCurCheckPosition >= 0) {
			setMenu(R.menu.menu_apply_history);
			setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					BaseFragment fg = CMApplyListFragment.newInstance(
							getString(R.string.train_apply_histroy), -1);
					((BaseActivity) getActivity()).PushFragmentToDetails(fg);
					return true;
				}
			});
			// Selection is posted so it runs after the pager is attached and laid out; the getView
			// check skips it if the view was destroyed before the post ran.
			mViewPager.post(new Runnable() {

				@Override
				public void run() {
					if (getView() != null) {
						mViewPager.setCurrentItem(mCurCheckPosition);
					}
				}
			});
		} else {
			// History mode has one page, so the menu is cleared and the tabs are hidden.
			setMenu(0);
			rbgTab.setVisibility(View.GONE);
		}
		// Bound after setAdapter in both modes, since the tab strip reads its pages from the
		// pager's adapter.
		rbgTab.setViewPager(mViewPager);

	}

	/**
	 * Builds each page on first request and caches it in mFragments at its position, so later
	 * calls return the same instance.
	 */
	public class MyAdapter extends FragmentPagerAdapter {

		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private ArrayList<String> mTitles = new ArrayList<String>();

		public MyAdapter(FragmentManager fm, Context cxt) {
			super(fm);
			int count = TITLES.length;

			for (int i = 0; i < count; i++) {
				mTitles.add(cxt.getString(TITLES[i]));
			}
		}

		/**
		 * In history mode every position yields an "applied" list; otherwise position 0 gives the
		 * "noapply" list and 1 gives CMMyTrainListFragment.newInstance(1). A TITLES entry matching
		 * no case yields null.
		 */
		private Fragment newItem(int position) {
			BaseFragment fg = null;
			if (mCurCheckPosition == -1) {
				fg = CMApplyListInnerFragment.newInstance("applied");
			} else {
				switch (TITLES[position]) {
				case R.string.train_noapply:
					fg = CMApplyListInnerFragment.newInstance("noapply");
					break;
				case R.string.trian_title:
					fg = CMMyTrainListFragment.newInstance(1);
					break;
				}
			}

			return fg;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null) {
					return f;
				}
			}

			// Pads with nulls so set() has a valid slot; e.g. a first request for position 1 on an
			// empty cache adds two nulls, then fills slot 1.
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}

			f = newItem(position);
			mFragments.set(position, f);

			return f;
		}

		@Override
		public int getCount() {
			return mCurCheckPosition == -1 ? 1 : TITLES.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// The label is read from TITLES for the position, using the fragment's getString.
			return getString(TITLES[position]);
		}
	}

	/**
	 * One list page: shows registrations filtered by the "flag" argument and loads its data when
	 * the page becomes selected.
	 */
	public static class CMApplyListInnerFragment extends PageFragment
			implements IMCommon.IMUpdateDataListener,
			BaseActivity.OnFragmentResultListener {
		public static final int REUQEST_TO_INFO = 0x0001;

		/**
		 * Indexed by the item's GetIsPass value to label the row's state in onBindViewHolder.
		 */
		public static int[] STATE = { R.string.train_applied_auditing,
				R.string.train_applied_success,
				R.string.train_applied_nopass1, R.string.train_over };
		private XRecyclerView mListView = null;
		private String mFlag = null;
		private CMTrainApplyList mApplyList = null;
		private CMApplyAdapter mApplyAdapter = null;

		/**
		 * Set when onSelected could not start a load right away (no view or adapter yet, or rows
		 * already present); onActivityCreated consumes it and refreshes.
		 */
		private boolean mNeedLoad = false;

		public CMApplyListInnerFragment() {
		}

		public static CMApplyListInnerFragment newInstance(String flag) {
			CMApplyListInnerFragment f = new CMApplyListInnerFragment();

			Bundle b = new Bundle();
			b.putString("flag", flag);
			f.setArguments(b);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.list, container, false);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			Bundle bd = getArguments();
			if (bd != null) {
				mFlag = bd.getString("flag");
			}

			// Missing arguments or flag fall back to the not-yet-applied list.
			if (mFlag == null) {
				mFlag = "noapply";
			}

			// The listener is set before any request is made, so each finished request reaches
			// OnUpdateDataFinish on this fragment.
			mApplyList = new CMTrainApplyList();
			mApplyList.SetListener(this);
			mListView = (XRecyclerView) getView().findViewById(R.id.list);

			mApplyAdapter = new CMApplyAdapter(mApplyList, mFlag);

			mListView.setAdapter(mApplyAdapter);
			// The adapter doubles as the pull-to-refresh and load-more listener, so list gestures
			// become requests on mApplyList.
			mListView.setmIXListViewListener(mApplyAdapter);

			// Load now if the page was selected before its view existed
			if (mNeedLoad) {
				mNeedLoad = false;
				getView().post(new Runnable() {
					@Override
					public void run() {
						if (mListView != null) {
							mListView.refreshData();
						}
					}
				});
			}
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onDestroyView() {

			// Cancelling the pending request and nulling mListView keeps callbacks and the posted
			// runnables, which check for null, away from a destroyed view.
			if (mApplyList != null) {
				mApplyList.Cancel();
			}

			if (mListView != null) {
				mListView.setAdapter(null);
				mListView = null;
			}
			super.onDestroyView();
		}

		@Override
		protected void onSelected() {

			// Refreshes only when the view exists and the list is empty; the refresh is posted so
			// it runs after the current pass.
			if (getView() != null && mApplyAdapter != null
					&& mApplyAdapter.getItemCount() == 0) {
				mNeedLoad = false;
				getView().post(new Runnable() {
					@Override
					public void run() {
						if (mListView != null) {
							mListView.refreshData();
						}
					}
				});
			} else {
				mNeedLoad = true;
			}
		}

		public class CMApplyAdapter extends RecyclerView.Adapter<ViewHolder>
				implements XRecyclerView.IXListViewListener {
			private CMTrainApplyList mApplylist = null;
			private String mFlag = null;
			XRecyclerView.OnItemClickListener onItemClickListener = null;

			public CMApplyAdapter(CMTrainApplyList applyList, String flag) {
				mApplylist = applyList;
				mFlag = flag;

				// Stores the item in CMGlobal's train UI data for the detail screen, then opens
				// CMApplyInfoFragment as a dialog; its result returns to onFragmentResult under
				// REUQEST_TO_INFO.
				onItemClickListener = new XRecyclerView.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int position) {
						TTrainApplyItem item = (TTrainApplyItem) getItem(position);
						if (item != null) {
							CMGlobal.getInstance().mTrainUIData.applyItem = item;
							CMApplyInfoFragment f = CMApplyInfoFragment
									.newInstance(item.GetID(),
											0,
											position);
							((BaseActivity) getActivity()).startDialogFragmentForResult(
									f, REUQEST_TO_INFO,
									CMApplyListInnerFragment.this);
						}
					}
				};
			}

			@Override
			public int getItemCount() {
				return mApplylist.size();
			}

			@Override
			public ViewHolder onCreateViewHolder(
					ViewGroup parent, int viewType) {
				View v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.li_train_apply, parent, false);
				ViewHolder vh = new ViewHolder(v, onItemClickListener);
				return vh;
			}

			/**
			 * Calls Refresh on the item each time it is fetched, both when binding and when
			 * handling a click.
			 */
			public Object getItem(int position) {
				TTrainApplyItem item = mApplylist.get(position);
				item.Refresh();
				return item;
			}

			@Override
			public void onBindViewHolder(ViewHolder holder,
					int position) {

				TTrainApplyItem item = (TTrainApplyItem) getItem(position);

				holder.textTitle.setText(item.GetTitle());

				int draw = R.drawable.ic_time;
				String classTeacher = item.GetClassTeacherName();
				if (!TextUtils.isEmpty(classTeacher)) {
					holder.textTeacher.setText(classTeacher);
				} else {
					holder.textTeacher.setText(R.string.justempty);
				}
				String time = null;
				// Not-yet-applied rows show the valid time and remaining seats; other rows show
				// the applied time and a state label and hide the seat count and separator.
				if (mFlag.equals("noapply")) {
					draw = R.drawable.ic_time_residue;
					time = getString(R.string.train_applied_time,
							item.GetValidTime());
					holder.textMember.setVisibility(View.VISIBLE);
					holder.textState.setVisibility(View.GONE);
				} else {
					time = getString(R.string.complite_time,
							item.GetAppliedTime());
					holder.textMember.setVisibility(View.GONE);
					holder.textState.setVisibility(View.VISIBLE);
					// GetIsPass is used directly as an index into STATE.
					holder.textState.setText(getString(STATE[item.GetIsPass()]));
					holder.line.setVisibility(View.GONE);
				}

				holder.textTime
						.setCompoundDrawablesWithIntrinsicBounds(draw, 0, 0, 0);

				holder.textTime.setText(Html.fromHtml(time));

				String member = null;
				int planPerson = 0;
				// A non-numeric plan count leaves planPerson at 0, which selects the generic
				// member text; otherwise seats left = plan minus applied, e.g. 30 and 12 give 18.
				try {

					planPerson = Integer.parseInt(item.GetPlanPerson());
				} catch (NumberFormatException e) {

				}
				if (planPerson == 0) {
					member = getString(R.string.train_applied_member1);
				} else {
					member = getString(R.string.train_applied_member,
							(planPerson - item.GetAppliedNum()));
				}
				holder.textMember.setText(Html.fromHtml(member));

				// Fixes the image at width 3.2 times its height before loading the URL.
				holder.imageView.setAspectRatio(3.2f);
				holder.imageView.setImageURI(Uri.parse(item.GetImageURL()));

			}

			@Override
			public void onRefresh() {
				mApplylist.RequestTrainApplyList(mFlag);
			}

			@Override
			public void onLoadMore() {
				mApplylist.RequestMore();
			}

			@Override
			public boolean hasMore() {
				// A null list reports no more pages, so load-more is not offered.
				return mApplylist == null ? false : !mApplylist.IsEnd();
			}

		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// Views are touched only while the view exists; finishLoad ends the loading indicator
			// for the result, rows are rebound, and a message for the result is shown.
			if (getView() != null) {
				mListView.finishLoad(Result);
				mApplyAdapter.notifyDataSetChanged();
				showCallbackMsg(Result);
			}
		}

		@Override
		public void onFragmentResult(int requestCode, int resultCode, Intent data) {
			// The index is the row position given to CMApplyInfoFragment; missing data or -1 means
			// nothing changed, otherwise that row is removed and the list is reloaded from the
			// first page.
			if (requestCode == REUQEST_TO_INFO) {
				int index = -1;
				if (data != null) {
					index = data.getIntExtra("index", -1);
				}

				if (index != -1) {
					mApplyList.RemoveSuccessItem(index);
					mListView.finishLoad(0);
					mListView.refreshData();
				}
			}
		}

	}

	/**
	 * Looks up each row view once per holder and attaches the shared item click listener through
	 * the base class.
	 */
	public static class ViewHolder extends XRecyclerView.ViewHolder {

		View line;
		TextView textTitle;
		TextView textTeacher;
		SimpleDraweeView imageView;
		TextView textTime;
		TextView textState;
		TextView textMember;

		public ViewHolder(View itemView,
				XRecyclerView.OnItemClickListener onItemClickListener) {
			super(itemView);

			textTitle = (TextView) itemView.findViewById(R.id.title);
			textTime = (TextView) itemView.findViewById(R.id.trainTime);
			textTeacher = (TextView) itemView
					.findViewById(R.id.classTeacher);
			imageView = (SimpleDraweeView) itemView
					.findViewById(R.id.imageView);
			textState = (TextView) itemView.findViewById(R.id.state);
			textMember = (TextView) itemView.findViewById(R.id.trainMember);
			line = itemView.findViewById(R.id.cut1);

			setOnItemClickListener(onItemClickListener);
		}
	}
}
