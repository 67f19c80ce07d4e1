/*
 * Shows a paged list of questions and answers. In TYPE_ALL mode there is one page and a category
 * list that drops down from the title; in TYPE_MYQA mode there is one tab per entry of
 * R.array.tab_my_qalist. The outer fragment reads its arguments in onActivityCreated and builds a
 * ViewPagerAdapter, which creates CMQaListInnerFragment pages lazily and caches them in
 * mFragments. Picking a category stores QACategoryAdapter.currIndex and refreshes page 0; that
 * page's QAAdapter then reads currIndex from its parent to choose the category query. Each page
 * owns its own CMQAList and loads through XRecyclerView's refresh and load-more callbacks.
 */
package com.soldenor.mlplayer;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMItem;
import com.soldenor.mlplayer.business.CMQACategory;
import com.soldenor.mlplayer.business.CMQACategoryItem;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView.IXListViewListener;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView.OnItemClickListener;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.mlplayer.utils.PopUtils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;

public class CMQAListFragment extends BaseFragment
{
	/**
	 * TYPE_ALL gives a single page plus the category selector. TYPE_MYQA gives one page per tab
	 * title; the inner fragment reuses the value 1 of TYPE_ALL as its own default type.
	 */
	public static final int TYPE_ALL = 1;
	public static final int TYPE_MYQA = 2;

	/**
	 * Key for the optional training id, which is stored in the arguments and passed on to
	 * TYPE_MYQA pages.
	 */
	private static final String ARGS_TRAIN_ID = "ARGS_TRAIN_ID";

	/**
	 * Read from the arguments before the pager adapter is attached, because ViewPagerAdapter uses
	 * it for getCount and newItem.
	 */
	int mType = TYPE_ALL;
	/**
	 * Created only once and kept across view recreation, so its mFragments cache survives. Index 0
	 * of that cache is the page that category clicks and the ask dialog refresh.
	 */
	ViewPagerAdapter mAdapter = null;

	private PopUtils popUtils = null;

	View viewTitle = null;

	ViewPagerCustom mViewPager = null;
	SmartTabLayout tabLayout = null;

	QACategoryAdapter mQaCategoryAdapter = null;
	RecyclerView mListViewQACategory = null;
	LinearLayout mLayoutCategory = null;

	private String mTrainID = null;

	/**
	 * Stores only the type and the title, so pages built from this instance get no training id.
	 */
	public static CMQAListFragment newInstance(int nType, String sCategory, String title) {
		CMQAListFragment f = new CMQAListFragment();

		Bundle bd = new Bundle();
		bd.putInt("type", nType);
		bd.putString("title", title);
		f.setArguments(bd);

		return f;
	}

	/**
	 * Also stores the training id. The pages use it to pick train-specific queries and to pass it
	 * on from their floating buttons.
	 */
	public static CMQAListFragment newInstance(int nType, String sCategory, String title, String trainID) {
		CMQAListFragment f = new CMQAListFragment();

		Bundle bd = new Bundle();
		bd.putInt("type", nType);
		bd.putString("title", title);
		bd.putString(ARGS_TRAIN_ID, trainID);
		f.setArguments(bd);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_qalist, container, false);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getArguments() is used without a null check, so the fragment must be created through one
		// of the newInstance methods.
		String mTitle = getArguments().getString("title");
		mType = getArguments().getInt("type");
		mTrainID = getArguments().getString(ARGS_TRAIN_ID);

		// An existing adapter is kept, so a new view reuses the page fragments the adapter already
		// cached.
		if (mAdapter == null)
			mAdapter = new ViewPagerAdapter(getChildFragmentManager());

		viewTitle = getView().findViewById(R.id.titlebar);
		mListViewQACategory = (RecyclerView) getView().findViewById(R.id.listCategory);
		mListViewQACategory.setLayoutManager(new LinearLayoutManager(getActivity()));
		mListViewQACategory.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

		mLayoutCategory = (LinearLayout) getView().findViewById(R.id.layoutCategory);
		// A tap on the category layer outside its rows runs the same toggle, which closes the open
		// list.
		mLayoutCategory.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				toggleCatgorySelect();
			}
		});

		mViewPager = (ViewPagerCustom) getView().findViewById(R.id.viewPager);
		mViewPager.setAdapter(mAdapter);

		tabLayout = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
		tabLayout.setViewPager(mViewPager);

		// A back button is added only when the host activity is not CMMainUI.
		if ((getActivity() instanceof CMMainUI) == false)
			setLeftBack();

		// In TYPE_ALL mode this title is replaced right away by the "all" label set below.
		if (mTitle != null && mTitle.length() != 0) {
			setTitle(mTitle);
		}

		// TYPE_ALL hides the tabs. The title then shows the current category with an arrow and
		// opens the category list when tapped. Categories are requested at once, so the list is
		// usually filled before the first tap.
		if (mType == TYPE_ALL) {
			tabLayout.setVisibility(View.GONE);
			setTitle(R.string.allseletor);
			mQaCategoryAdapter = new QACategoryAdapter();
			mListViewQACategory.setAdapter(mQaCategoryAdapter);
			mQaCategoryAdapter.loadData();
			setTitleDrawable(R.drawable.top_ic_arrow_white);
			setTitleSelected(false);
			setTitleOnclickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 还没有分类时自动加载
					if (mQaCategoryAdapter.getItemCount() == 1) {
						mQaCategoryAdapter.loadData();
					}
					toggleCatgorySelect();
				}
			});
			setMenu(R.menu.menu_more);
			setMenuOnClick(new Toolbar.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					openPopMenu();
					return true;
				}
			});
		}
		else {
			// My-Q&A mode shows the tabs and clears the toolbar menu.
			tabLayout.setVisibility(View.VISIBLE);
			setMenu(0);
		}
	}

	/**
	 * Both animators are built on first use and then reused. listHeight caches the category list's
	 * measured height, which sets how far the list slides.
	 */
	ValueAnimator openAnim;
	ValueAnimator closeAnim;
	int listHeight = 0;

	/**
	 * Popup offsets in pixels. A value of 0 means "not yet computed".
	 */
	int xoff = 0;
	int yoff = 0;

	/**
	 * Runs the close animation if the category layer is visible, and the open animation otherwise.
	 * The title and the layer stay disabled until the animation ends, so a second tap cannot start
	 * the opposite animation midway.
	 */
	private void toggleCatgorySelect() {
		setTitleEnabled(false);

		// If the list has not been measured yet, the height stays 0 and is read again on the next
		// toggle.
		if (listHeight == 0)
			listHeight = mListViewQACategory.getMeasuredHeight();

		mLayoutCategory.setEnabled(false);
		if (mLayoutCategory.getVisibility() == View.VISIBLE) {
			if (closeAnim == null) {
				closeAnim = ValueAnimator.ofFloat(1.0f);
				closeAnim.setTarget(mListViewQACategory);
				closeAnim.setDuration(300);
				closeAnim.setInterpolator(new DecelerateInterpolator(1.2f));
				closeAnim.addUpdateListener(new AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						float value = (Float) animation.getAnimatedValue();
						// Close slides the list up by its full height while the layer fades out.
						// For example, with listHeight 600 and value 0.25, translationY is -150
						// and alpha is 0.75. At 1.0 the list is fully hidden above.
						mListViewQACategory.setTranslationY(-listHeight * value);
						mLayoutCategory.setAlpha(1.f - value);
					}
				});
				closeAnim.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation)
					{

					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						setTitleEnabled(true);
						mLayoutCategory.setEnabled(true);
						setTitleSelected(false);
						// Once hidden, the layer's alpha is reset to 1 so it is not left
						// transparent.
						mLayoutCategory.setVisibility(View.GONE);
						mLayoutCategory.setAlpha(1.f);
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}
				});
			}
			closeAnim.start();
		}
		else {
			// The rows are rebound before showing, so the check mark matches the current
			// currIndex.
			mQaCategoryAdapter.notifyDataSetChanged();
			mLayoutCategory.setVisibility(View.VISIBLE);
			if (openAnim == null) {
				openAnim = ValueAnimator.ofFloat(1.0f);
				openAnim.setTarget(mListViewQACategory);
				openAnim.setDuration(300);
				openAnim.setInterpolator(new DecelerateInterpolator(1.2f));
				openAnim.addUpdateListener(new AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation)
					{
						float value = (Float) animation.getAnimatedValue();
						// Open mirrors close. Value 0 places the list at -listHeight and value 1
						// places it at 0, while the layer fades in from alpha 0 to 1.
						mListViewQACategory.setTranslationY(-listHeight * (1.0f - value));
						mLayoutCategory.setAlpha(value);
					}
				});
				openAnim.addListener(new AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation)
					{
					}

					@Override
					public void onAnimationEnd(Animator animation)
					{
						setTitleEnabled(true);
						mLayoutCategory.setEnabled(true);
						setTitleSelected(true);
					}

					@Override
					public void onAnimationCancel(Animator animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animator animation)
					{
					}
				});
			}
			openAnim.start();
		}
	}

	@Override
	public void onDestroyView()
	{
		// Clears the title arrow set in TYPE_ALL mode before the view is torn down.
		setTitleDrawable(0);
		super.onDestroyView();
	}

	@SuppressLint("InflateParams")
	private void openPopMenu() {
		if (popUtils == null) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_right, null);
			final RecyclerView listView = (RecyclerView) view.findViewById(R.id.listview);
			listView.setAdapter(new PopAdapterRight(getActivity(), R.array.pop_qa_list, listView, new OnItemClickListener() {

				@Override
				public void onItemClick(View v, int position) {
					PopAdapterRight.PopItem item = (PopAdapterRight.PopItem) ((PopAdapterRight) listView.getAdapter()).getItem(position);
					switch (item.titleId) {
						case R.string.qaask:// 我要提问
							new CMGeneral();
							// The ask dialog uses request code 3 and sends its result to the
							// cached page 0. That page reloads its list when the result is
							// RESULT_OK.
							BaseFragment fragment = CMQAAskFragment.newInstance();
							((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 3, (CMQaListInnerFragment) mAdapter.mFragments.get(0));
							break;
						case R.string.myqa:// 我的问答
							fragment = CMQAListFragment.newInstance(TYPE_MYQA, null, getString(R.string.myqa));
							((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
							break;
						case R.string.search:// 搜索
							fragment = CMSearchListFragment.newInstance(CMSearchListFragment.SEARCH_TYPE_QA, null, true);
							((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
							break;

						default:
							break;
					}
					// The popup is dismissed after any row, including ones the switch does not
					// handle.
					popUtils.dismiss();
				}
			}));
			popUtils = new PopUtils(getActivity(), view, mLayoutCategory);
			// While the popup opens, the category list is hidden so it does not show through; it
			// is made visible again when the popup's close animation ends.
			popUtils.setPopCloseAnim(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mListViewQACategory.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			popUtils.setPopOpenAnim(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					mListViewQACategory.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
		}
		// Places the popup so its right edge sits pop_right_margin_right from the screen edge. For
		// example, width 1080 minus popup 400 minus margin 20 gives xoff 660.
		// CMGlobal.getScreenSize() is called before CMGlobal.mWidth is read.
		if (xoff == 0) {
			CMGlobal.getScreenSize();
			xoff = CMGlobal.mWidth - getResources().getDimensionPixelSize(R.dimen.pop_right_width)
					- getResources().getDimensionPixelSize(R.dimen.pop_right_margin_right);
		}
		if (yoff == 0) {
			yoff = getResources().getDimensionPixelSize(R.dimen.pop_right_margin_top);
		}

		popUtils.openPopupWindow(viewTitle, xoff, yoff);
	}

	/**
	 * A category row holder that passes the row's current adapter position to the click listener
	 * given by QACategoryAdapter.
	 */
	public static class CategoryHolder extends XRecyclerView.ViewHolder
	{
		TextView textName;

		public CategoryHolder(View itemView, OnItemClickListener onItemClickListener)
		{
			super(itemView);
			textName = (TextView) itemView.findViewById(R.id.textName);
			setOnItemClickListener(onItemClickListener);
		}

		public void onClick(View v)
		{
			if (onItemClickListener != null) {
				onItemClickListener.onItemClick(v, getAdapterPosition());
			}
			super.onClick(v);
		}
	}

	/**
	 * Row 0 is a fixed "all" row, and rows 1..n map to CMQACategory entries 0..n-1. currIndex
	 * holds the selected adapter position, and the inner page reads it when it loads. The adapter
	 * registers itself as the data listener of the shared CMQACategory instance.
	 */
	public class QACategoryAdapter extends RecyclerView.Adapter<CategoryHolder> implements
	        IMCommon.IMUpdateDataListener
	{
		private OnItemClickListener onItemClickListener = null;
		private CMQACategory mQaCategory = null;
		public int currIndex = 0;

		public QACategoryAdapter()
		{
			mQaCategory = CMQACategory.GetInstance();
			mQaCategory.SetListener(this);

			// Page 0 is refreshed only when the selection changes, but the list always closes and
			// the title always updates. For example, moving from row 0 to row 3 sets currIndex to
			// 3, and the page then queries category entry 2.
			onItemClickListener = new OnItemClickListener() {

				@Override
				public void onItemClick(View v, int position)
				{
					if (currIndex != position) {
						currIndex = position;
						((CMQaListInnerFragment) mAdapter.mFragments.get(0)).refreshData();
					}

					toggleCatgorySelect();
					setTitle(getTitle(currIndex));
				}
			};
		}
		@Override
		public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_qa_category, parent, false);
			return new CategoryHolder(v, onItemClickListener);
		}

		@Override
		public void onBindViewHolder(CategoryHolder holder, int position)
		{
			// Position 0 never touches the category list, and a null item is shown with the "all"
			// label.
			CMQACategoryItem item = null;
			if (position != 0)
				item = (CMQACategoryItem) getItem(position);

			if (item == null)
				holder.textName.setText(getString(R.string.allseletor));
			else
				holder.textName.setText(item.GetTitle());

			// Only the selected row gets the check drawable; the other rows clear it, because
			// holders are recycled.
			if (position == currIndex) {
				holder.itemView.setSelected(true);
				holder.textName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_category_h, 0);
			}
			else {
				holder.itemView.setSelected(false);
				holder.textName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}

		@Override
		public int getItemCount()
		{
			// One extra row for "all". For example, 5 categories give 6 rows.
			return mQaCategory.size() + 1;
		}

		public Object getItem(int position) {
			return position == 0 ? null : mQaCategory.get(position - 1);
		}

		public String getTitle(int position) {
			// Any position above 0 is cast to CMQACategoryItem, so it must be a real category row.
			return position == 0 ? getString(R.string.allseletor) : ((CMQACategoryItem) getItem(position)).GetTitle();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void OnUpdateDataProgress(int nPercent)
		{
		}

		@Override
		public void OnUpdateDataFinish(int Result)
		{
			// A completion that arrives after the view is gone is ignored. Result is not checked,
			// so the rows are rebound whatever the outcome.
			if (getView() != null)
				notifyDataSetChanged();
		}

		public void loadData() {
			mQaCategory.UpdateData();
		}
	}

	/**
	 * Creates pages on demand and keeps them in mFragments by position. titlesId holds the string
	 * resource ids of the my-Q&A tabs, and these ids also decide each page's type.
	 */
	public class ViewPagerAdapter extends FragmentPagerAdapter
	{
		ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private Integer[] titlesId;

		public ViewPagerAdapter(FragmentManager fm)
		{
			super(fm);

			// The array holds resource ids, read with default 0. The TypedArray is recycled once
			// it has been copied into titlesId.
			TypedArray arrays = getResources().obtainTypedArray(R.array.tab_my_qalist);
			titlesId = new Integer[arrays.length()];
			for (int i = 0; i < arrays.length(); ++i) {
				titlesId[i] = arrays.getResourceId(i, 0);
			}
			arrays.recycle();
		}

		/**
		 * In TYPE_ALL mode the single page is created without a training id. In my-Q&A mode the
		 * tab's title id maps to an inner type; a title that matches no case falls back to
		 * TYPE_ALL (1).
		 */
		private Fragment newItem(int position)
		{

			Fragment fg;
			if (mType == TYPE_ALL) {
				fg = CMQaListInnerFragment.newInstance(CMQAListFragment.this, mType);
			}
			else {
				int type = TYPE_ALL;
				switch (titlesId[position]) {
					case R.string.myqa_ask:
						type = CMQaListInnerFragment.TYPE_MY_ASK;
						break;
					case R.string.myqa_answer:
						type = CMQaListInnerFragment.TYPE_MY_ANSWER;
						break;
					case R.string.myqa_attention:
						type = CMQaListInnerFragment.TYPE_MY_ATTENTION;
						break;
					default:
						break;
				}
				fg = CMQaListInnerFragment.newInstance(CMQAListFragment.this, type, mTrainID);
			}
			return fg;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			// Returns the cached page if there is one. Otherwise the list is padded with nulls up
			// to the position and the new page is stored there. For example, an empty cache and
			// position 2 give [null, null, page].
			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null)
					return f;
			}
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}

			f = newItem(position);

			mFragments.set(position, f);

			return f;
		}

		@Override
		public int getCount() {
			// TYPE_ALL always has exactly one page; every other type has one page per tab title.
			return mType == TYPE_MYQA ? titlesId.length : 1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Indexes titlesId in both modes; in TYPE_ALL mode the tabs that would show this are
			// hidden.
			return getString(titlesId[position]);
		}
	}

	/**
	 * One page of questions. It owns a CMQAList, and its QAAdapter is at once the list adapter,
	 * the data listener and the pull-to-refresh listener. The page also has a floating action menu
	 * with search, ask and my-Q&A buttons over a dimming layer.
	 */
	public static class CMQaListInnerFragment extends PageFragment implements
	        BaseActivity.OnFragmentResultListener
	{
		public static final String ARGS_TRAIN_ID = "ARGS_TRAIN_ID";

		public static final int TYPE_MY_ASK = 2;
		public static final int TYPE_MY_ANSWER = 3;
		public static final int TYPE_MY_ATTENTION = 4;

		int mType = CMQAListFragment.TYPE_ALL;
		CMQAList mQaList = null;
		QAAdapter mAdapter = null;
		XRecyclerView mListView = null;
		/**
		 * Set when the page is selected before it can load. onActivityCreated then starts a
		 * refresh and clears the flag.
		 */
		boolean mNeedLoad = false;
		private String mTrainID = null;

		private FloatingActionButton btnMenu = null;
		private FloatingActionButton btnSearch = null;
		private FloatingActionButton btnAsk = null;
		private FloatingActionButton btnMyQa = null;

		private View viewAlpha = null;

		boolean fabOpened = false;
		/**
		 * Duration in milliseconds shared by every floating-menu animation.
		 */
		int duration = 300;

		public CMQaListInnerFragment() {

		}

		/**
		 * Passes the owning fragment to PageFragment. LoadData later reads that parent as mParent
		 * to find the selected category.
		 */
		@SuppressLint("all")
		public CMQaListInnerFragment(BaseFragment parent)
		{
			super(parent);
		}

		public static CMQaListInnerFragment newInstance(BaseFragment parent, int type) {

			CMQaListInnerFragment fg = new CMQaListInnerFragment(parent);

			Bundle bd = new Bundle();
			bd.putInt("type", type);
			fg.setArguments(bd);
			return fg;
		}

		public static CMQaListInnerFragment newInstance(BaseFragment parent, int type, String trainID) {

			CMQaListInnerFragment fg = new CMQaListInnerFragment(parent);

			Bundle bd = new Bundle();
			bd.putInt("type", type);
			bd.putString(ARGS_TRAIN_ID, trainID);
			fg.setArguments(bd);
			return fg;
		}

		/**
		 * If the view exists and the list is empty, a refresh is posted. Otherwise only mNeedLoad
		 * is set, and onActivityCreated acts on it.
		 */
		@Override
		protected void onSelected() {
			if (getView() != null && mAdapter != null && mAdapter.getItemCount() == 0) {
				mNeedLoad = false;
				// Posted so the refresh runs after the current pass. The view is checked again
				// because it may be destroyed before the Runnable runs.
				getView().post(new Runnable() {

					@Override
					public void run()
					{
						if (getView() != null)
							mListView.refreshData();
					}
				});
			}
			else
				mNeedLoad = true;
		}

		public void refreshData() {
			mListView.refreshData();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle bd = getArguments();
			// Falls back to TYPE_ALL when the type argument is missing.
			mType = bd.getInt("type", CMQAListFragment.TYPE_ALL);
			mTrainID = bd.getString(ARGS_TRAIN_ID);
		}

		@Override
		public void onResume() {
			super.onResume();

			// startScroll is paired with cancelScroll in onPause. finishLoad(0) is called on every
			// resume.
			if (mAdapter != null)
				mAdapter.startScroll();
			mListView.finishLoad(0);

		}

		@Override
		public void onPause()
		{
			super.onPause();
			if (mAdapter != null)
				mAdapter.cancelScroll();
			// Stops any outstanding list request when the page pauses.
			if (mQaList != null)
				mQaList.Cancel();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View v = inflater.inflate(R.layout.list, container, false);

			btnMenu = (FloatingActionButton) v.findViewById(R.id.btnMenu);
			btnSearch = (FloatingActionButton) v.findViewById(R.id.btnSearch);
			btnAsk = (FloatingActionButton) v.findViewById(R.id.btnAsk);
			btnMyQa = (FloatingActionButton) v.findViewById(R.id.btnMyQa);

			viewAlpha = v.findViewById(R.id.viewAlpha);
			viewAlpha.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					closeMenu(btnMenu);
				}
			});

			// With a training id and type 1, only the menu button stays visible. The other three
			// buttons are hidden until openMenu scales them in.
			if (!TextUtils.isEmpty(mTrainID) && mType == 1) {
				btnSearch.setVisibility(View.INVISIBLE);
				btnAsk.setVisibility(View.INVISIBLE);
				btnMyQa.setVisibility(View.INVISIBLE);
				btnMenu.setVisibility(View.VISIBLE);
			}

			// fabOpened decides whether the menu button opens or closes the menu.
			btnMenu.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (fabOpened) {
						closeMenu(v);
					} else {
						openMenu(v);
					}
				}
			});
			btnAsk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Request code 3 is handled in onFragmentResult, which reloads the list on
					// RESULT_OK.
					BaseFragment fragment = CMQAAskFragment.newInstance(mTrainID);
					((BaseActivity) getActivity()).startDialogFragmentForResult(fragment,
							3, CMQaListInnerFragment.this);
					closeMenu(btnMenu);
				}
			});
			btnMyQa.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					BaseFragment fragment = CMQAListFragment.newInstance(TYPE_MYQA, null, getString(R.string.myqa),
							mTrainID);
					((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
					closeMenu(btnMenu);
				}
			});
			btnSearch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					BaseFragment fragment = CMSearchListFragment.newInstance(null, mTrainID);
					((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
					closeMenu(btnMenu);
				}
			});

			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			// The adapter is reused across view recreation. It is also registered as the
			// XRecyclerView's refresh and load-more listener, which calls LoadData and
			// RequestMore.
			mListView = (XRecyclerView) getView().findViewById(R.id.list);
			if (mAdapter == null)
				mAdapter = new QAAdapter(getActivity());
			mListView.setAdapter(mAdapter);
			mListView.setmIXListViewListener(mAdapter);

			// Carries out a load requested earlier through onSelected, posted and guarded the same
			// way.
			if (mAdapter.getItemCount() == 0 && mNeedLoad) {
				mNeedLoad = false;
				getView().post(new Runnable() {

					@Override
					public void run()
					{
						if (getView() != null)
							mListView.refreshData();
					}
				});
			}
		}

		@Override
		public void onFragmentResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == 1) {
				mAdapter.notifyDataSetChanged();
			}
			else if (requestCode == 3) {
				if (resultCode == Activity.RESULT_OK) {
					mListView.refreshData();
				}
			}
		}

		private class QAAdapter extends ItemAdapter implements IMCommon.IMUpdateDataListener,
				IXListViewListener
		{
			public boolean isRefresh = false;

			public QAAdapter(Context c)
			{
				super(c);
			}

			@Override
			public int getItemCount() {
				// Stays 0 until the first LoadData creates mQaList.
				return mQaList == null ? 0 : mQaList.size();
			}

			@Override
			public CMItem getItem(int position) {
				// Every lookup, during binding and on click alike, also calls mQaList.Refresh on
				// the item before returning it.
				TQAItem item = mQaList.get(position);
				mQaList.Refresh(item);
				return item;
			}

			@Override
			public int getItemViewType(int position)
			{
				// Every row uses the same view type, 4.
				return 4;
			}

			@Override
			public void onBindViewHolder(XRecyclerView.ViewHolder holder, int position)
			{
				super.onBindViewHolder(holder, position);
				// A new listener is set on each bind. It looks up the item from the position
				// passed in by the holder.
				holder.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(View v, int position)
					{
						TQAItem item = (TQAItem) getItem(position);
						if (item != null) {
							// The chosen item is stored in the shared CMGlobal data before the
							// detail dialog opens with request code 1.
							CMGlobal.getInstance().mQaUIData.item = item;
							BaseFragment fragment = CMQDetailFragment.newInstance(
									item.GetID(), mTrainID);
							((BaseActivity) getActivity()).startDialogFragmentForResult(
									fragment, 1,
									CMQaListInnerFragment.this);
						}
					}
				});
			}

			@Override
			public void OnUpdateDataProgress(int nPercent)
			{
			}

			@Override
			public void OnUpdateDataFinish(int Result)
			{
				// A result after the view is gone is ignored. Otherwise the wait indicator stops,
				// the rows rebind, XRecyclerView gets Result to end its refresh or load state, the
				// pending-load flag clears, and a message for Result is shown.
				if (getView() != null) {
					cancelWait();
					notifyDataSetChanged();
					mListView.finishLoad(Result);
					mNeedLoad = false;

					showCallbackMsg(Result);
				}
			}

			/**
			 * The CMQAList is created once with request type 1, and the listener is registered on
			 * every call. The query is then chosen by mType and by whether a training id is
			 * present. In TYPE_ALL without a training id, a category query is used only when both
			 * the parent fragment and mParent are CMQAListFragment and currIndex is not 0. For
			 * example, currIndex 3 gives category entry 2. In every other case GetNew is used.
			 */
			public void LoadData()
			{
				if (mQaList == null) {
					mQaList = new CMQAList();
					mQaList.SetRequestType(1);
				}
			    mQaList.SetListener(this, null);

				switch (mType)
				{
					case CMQAListFragment.TYPE_ALL:
					{
						if (!TextUtils.isEmpty(mTrainID)) {
							mQaList.GetAllByTrainID(mTrainID);
						}
						else {
							if (getParentFragment() instanceof CMQAListFragment && mParent instanceof CMQAListFragment
									&& ((CMQAListFragment)mParent).mQaCategoryAdapter.currIndex != 0) {
								int currIndex = ((CMQAListFragment) mParent).mQaCategoryAdapter.currIndex;
								String cateId = ((CMQACategoryItem) ((CMQAListFragment) mParent).mQaCategoryAdapter
												.getItem(currIndex)).GetID();
								mQaList.GetAllQAByCategoryId(cateId);
							} else {
								mQaList.GetNew();
							}
						}
						break;
					}
					case TYPE_MY_ASK:
					{
						if (TextUtils.isEmpty(mTrainID)) {
							mQaList.GetMyQuestion();
						}
						else {
							mQaList.GetMyQuestionByTrainID(mTrainID);
						}
						break;
					}
					case TYPE_MY_ANSWER:
					{
						if (TextUtils.isEmpty(mTrainID)) {
							mQaList.GetMyAnswer();
						}
						else {
							mQaList.GetMyAnswerByTrainID(mTrainID);
						}
						break;
					}
					case TYPE_MY_ATTENTION:
					{
						if (TextUtils.isEmpty(mTrainID)) {
							mQaList.GetMyAttention();
						}
						else {
							mQaList.GetMyAttentionByTrainID(mTrainID);
						}
						break;
					}
					default:
						break;
				}

				// Rebinds right after the request starts; the results arrive later through
				// OnUpdateDataFinish.
				notifyDataSetChanged();
			}

			@Override
			public void onRefresh() {
				LoadData();
			}

			@Override
			public void onLoadMore() {
				if (mQaList != null)
					mQaList.RequestMore();
			}

			@Override
			public boolean hasMore() {
				return mQaList != null && mQaList.IsEnd() == false;
			}
		}

		/**
		 * Rotates the menu button through -155 to settle at -135, scales the three action buttons
		 * in, and fades the dimming layer in. setFillAfter keeps the layer opaque after the fade.
		 */
		private void openMenu(View view) {
			ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", new float[] { 0, -155f, -135 });
			animator.setDuration(duration);
			animator.start();

			scaleOut(btnSearch);
			scaleOut(btnAsk);
			scaleOut(btnMyQa);

			viewAlpha.clearAnimation();
			viewAlpha.setVisibility(View.VISIBLE);
			AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
			alphaAnimation.setDuration(duration);
			alphaAnimation.setFillAfter(true);
			viewAlpha.startAnimation(alphaAnimation);

			fabOpened = true;
		}

		/**
		 * Reverses openMenu. The button rotates from -135 past 20 back to 0, the buttons shrink
		 * away, and the layer fades out and is set to GONE when the fade ends.
		 */
		private void closeMenu(View view) {
			ObjectAnimator animator = ObjectAnimator
					.ofFloat(view, "rotation", new float[] { -135, 20, 0 });
			animator.setDuration(duration);
			animator.start();

			scaleIn(btnSearch);
			scaleIn(btnAsk);
			scaleIn(btnMyQa);

			viewAlpha.clearAnimation();
			AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
			alphaAnimation.setDuration(duration);
			alphaAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					viewAlpha.setVisibility(View.GONE);
				}
			});
			viewAlpha.startAnimation(alphaAnimation);

			fabOpened = false;
		}

		/**
		 * The view is made visible first so the animation can be seen. It grows from 0 past 1.2
		 * and settles at 1 while fading in.
		 */
		private void scaleOut(final View view) {
			view.clearAnimation();
			view.setVisibility(View.VISIBLE);
			PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0 , 1);
			PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0, 1.2f, 1f);
			PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0, 1.2f, 1f);
			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, alpha, scaleX, scaleY);
			animator.setDuration(duration);
			animator.start();
		}

		/**
		 * The view stays visible while it swells to 1.2 and shrinks to 0 fading out. It is set to
		 * GONE only when the animation ends, so the hidden buttons do not take taps.
		 */
		private void scaleIn(final View view) {
			view.clearAnimation();
			view.setVisibility(View.VISIBLE);
			PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1 , 0);
			PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1f, 1.2f, 0);
			PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1f, 1.2f, 0);
			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view, alpha, scaleX, scaleY);
			animator.addListener(new AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			animator.setDuration(duration);
			animator.start();
		}
	}

}
