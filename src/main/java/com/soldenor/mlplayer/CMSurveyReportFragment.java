/*
 * Shows surveys in a tabbed pager with one list page per title in the tab_survey_title array.
 * MyAdapter lazily creates one CMSurveyReportInnerFragment per tab and hands it the tab title, the
 * optional id argument and the tab position, which the page reads as its completion state. Each
 * page loads its rows through its own CMSurveyList, which reports back through OnUpdateDataFinish.
 * Tapping a finished survey opens its result page. Tapping an open one starts a survey dialog for
 * a result, and on success the page drops that row and updates the parent's has-survey flag.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMSurveyList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.train.CMMyTrainTabStripFragment;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.zyhy.R;

import java.util.ArrayList;

public class CMSurveyReportFragment extends BaseFragment {
	/**
	 * Set from CMMyInfo.GetInstance() on first use and otherwise only used so that its Cancel can
	 * be called when the view is destroyed.
	 */
	private CMMyInfo m_pCategory;
	/**
	 * Assigned only at its declaration, so the pager always opens on the first tab.
	 */
	private int mCurCheckPosition = 0;
	private MyAdapter mAdapter = null;
	private SmartTabLayout rbgTab = null;
	private ViewPagerCustom mViewPager = null;
	/**
	 * Survey id from the arguments, copied into every page. When it is empty or null, pages call
	 * GetList instead of GetTrainSurveyList.
	 */
	private String mId = "";

	public static CMSurveyReportFragment newInstance(Bundle bundle) {
		CMSurveyReportFragment f = new CMSurveyReportFragment();
		f.setArguments(bundle);

		return f;
	}

	public CMSurveyReportFragment(){
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance, so the pages it caches are reused when the view is
		// rebuilt in onActivityCreated. Its constructor reads the tab titles from resources.
		mAdapter = new MyAdapter(getChildFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_examcenter, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String mTitle = null;
		if (getArguments() != null) {
			mTitle = getArguments().getString("title");
			mId = getArguments().getString("id");
		}
		// A missing or empty title argument falls back to the generic survey string.
		if(mTitle == null || mTitle.length() == 0){
			setTitle(R.string.survey);
		}else{
			setTitle(mTitle);
		}

		// Inside CMMainUI no left navigation is shown; any other host activity gets a back button.
		if(getActivity() instanceof CMMainUI)
			setLeftNavNone();
		else
			setLeftBack();

		if( m_pCategory == null ){
			m_pCategory = CMMyInfo.GetInstance();
		}

		rbgTab = (SmartTabLayout)getView().findViewById(R.id.radiogroup);
		mViewPager = (ViewPagerCustom)getView().findViewById(R.id.contentViewPagerExam);
		// This must stay after mId is read from the arguments, since the pages the adapter creates
		// through getItem capture mId when they are built.
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mCurCheckPosition);
		rbgTab.setViewPager(mViewPager);
		// With a single tab the strip adds nothing, so it is hidden and only the page remains.
		if(mAdapter.getCount() == 1){
			rbgTab.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// Only the pager's link to the adapter is cut; mAdapter and its cached pages are kept for
		// the next view.
		if(mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		if ( m_pCategory != null ){
			m_pCategory.Cancel();
		}
		rbgTab = null;
		super.onDestroyView();
	}

	public static class CMSurveyReportInnerFragment extends PageFragment implements IMCommon.IMUpdateDataListener, BaseActivity.OnFragmentResultListener{
		View titlelayout;
		XRecyclerView mlistView = null;
		SurveyListAdapter mAdapter = null;
		/**
		 * Created with this page as its listener, so load results arrive in OnUpdateDataFinish.
		 */
		CMSurveyList mSurveyList = new CMSurveyList(this);
		private int mode = 0;
		private int isCompleted = 0;
		String  mTitle = null;
		/**
		 * Row index of the open survey whose dialog was started by a tap, or -1 when none is
		 * pending. onFragmentResult removes that row.
		 */
		int choiseIndex = -1;
		String mId = "";
		/**
		 * Values of isCompleted. They match tab positions 0 and 1, and StartLoad picks the open or
		 * the finished list from them.
		 */
		final static public int SURVEY_UNDO = 0;
		final static public int SURVEY_FINISH = 1;

		public CMSurveyReportInnerFragment(){
		}

		@SuppressLint("all")
		public CMSurveyReportInnerFragment(BaseFragment fragment){
			super(fragment);
		}

		public static CMSurveyReportInnerFragment newInstance(BaseFragment fragment, String title, String surveyId, int isCompleted) {
			CMSurveyReportInnerFragment f = new CMSurveyReportInnerFragment(fragment);
			Bundle bundle = new Bundle();
			bundle.putString("title", title);
			bundle.putString("surveyId", surveyId);
			bundle.putInt("isCompleted", isCompleted);
			f.setArguments(bundle);
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.list, container, false);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Bundle bd = getArguments();
			if(bd != null){
				mTitle = bd.getString("title");
				mode = bd.getInt("mode", 0);
				mId = bd.getString("surveyId");
				// When the argument is absent, isCompleted defaults to 0, the open-survey list.
				isCompleted = bd.getInt("isCompleted");
			}
			mlistView = (XRecyclerView)getView().findViewById(R.id.list);
			mAdapter = new SurveyListAdapter();
			mlistView.setAdapter(mAdapter);
			// The adapter also acts as the pull listener, so pull-to-refresh reaches StartLoad and
			// reaching the end of the list reaches RequestMore.
			mlistView.setmIXListViewListener(mAdapter);

			mlistView.post(new Runnable() {
				@Override
				public void run() {
					if (CMSurveyReportInnerFragment.this.mlistView != null){
					}
				}
			});
		}

		@Override
		protected void emptyRefresh(){
			mlistView.refreshData();
			super.emptyRefresh();
		}

		@Override
		public void onFragmentResult(int requestCode, int resultCode, Intent data) {
			// Only a successful dialog result removes a row, and cancelWait is likewise called
			// only on success.
			if(resultCode == Activity.RESULT_OK){
				if (choiseIndex >= 0) {
					mSurveyList.RemoveItem(choiseIndex);
					// Reset so that a later result cannot remove a second row at the same index.
					choiseIndex = -1;
					mlistView.refreshData();
					if(getParentFragment() instanceof CMMyTrainTabStripFragment){
						((CMMyTrainTabStripFragment)getParentFragment()).setHasSurvey(mSurveyList.GetUnDoCount() > 0);
					}
				}
				cancelWait();
			}
		}

		@Override
		public void onResume(){
			super.onResume();
		}

		@Override
		public void onDestroyView(){
			if(mlistView != null) {
				mlistView.setAdapter(null);
				mlistView = null;
			}

			super.onDestroyView();
		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// The list can finish loading after the view has been destroyed, when mlistView is
			// already null, so the update is skipped in that case.
			if(getView() != null) {
				cancelWait();
				mlistView.finishLoad(Result);
				showCallbackMsg(Result);
				if(getParentFragment() instanceof CMMyTrainTabStripFragment){
					((CMMyTrainTabStripFragment)getParentFragment()).setHasSurvey(mSurveyList.GetUnDoCount() > 0);
				}
			}
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {
		}

		/**
		 * The request depends on isCompleted and mId. For example, isCompleted 1 with an empty mId
		 * calls GetList(true), and isCompleted 0 with an id calls GetTrainSurveyList(id, false).
		 * Any other isCompleted value, such as a third tab's position 2, starts no request.
		 */
		public void StartLoad(boolean isRefresh){
			switch (isCompleted){
				case SURVEY_UNDO:
					if(TextUtils.isEmpty(mId)) {
						mSurveyList.GetList(false);
					}else{
						mSurveyList.GetTrainSurveyList(mId, false);
					}
					break;
				case SURVEY_FINISH:
					if(TextUtils.isEmpty(mId)) {
						mSurveyList.GetList(true);
					}else{
						mSurveyList.GetTrainSurveyList(mId, true);
					}
					break;
				default:
					break;
			}

		}

		@Override
		protected void onSelected(){
			if(getView() != null && mAdapter != null){
				// Posted so the refresh runs after the page switch. mlistView is checked again
				// because the view may be destroyed before the runnable runs.
				getView().post(new Runnable() {
					@Override
					public void run() {
						if (CMSurveyReportInnerFragment.this.mlistView != null){
							mlistView.refreshData();
						}
					}
				});
			}
		}

		static class ViewFirstLoading {
			ProgressBar pbar;
			TextView txt;
		}

		public class ViewHolder extends XRecyclerView.ViewHolder {
			TextView title;
			TextView subject;
			TextView detail;
			ImageView imgView;

			public ViewHolder(View itemView) {
				super(itemView);
				title = (TextView) itemView.findViewById(R.id.text);
				subject = (TextView) itemView.findViewById(R.id.subject);
				detail = (TextView) itemView.findViewById(R.id.detail);
				imgView = (ImageView) itemView.findViewById(R.id.image);
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The row is looked up by its adapter position at click time, not at bind
						// time, so the index matches the list after rows have been removed.
						final TSurveyListItem item = (TSurveyListItem) mAdapter.getItem(getAdapterPosition());
						if (item != null) {
							// A finished survey opens the analysis page from GetAnalyze, formatted
							// by FormatUrlBySID, under the survey_result title, and no result is
							// awaited.
							if (item.GetIscomplete()) {
								CMGeneral general = new CMGeneral();
								CMWmlMycenterFragment fragment = CMWmlMycenterFragment.newInstance(general.FormatUrlBySID(item.GetAnalyze()), CMSurveyReportInnerFragment.this.getString(R.string.survey_result));
								((BaseActivity)getActivity()).PushFragmentToDetailsWithPopAll(fragment);
							} else {
								// Both the row index and the global surveyitem are recorded before
								// the dialog starts, so onFragmentResult knows which row to drop.
								choiseIndex = getAdapterPosition();
								CMGlobal.getInstance().mExamExeciseUIData.surveyitem = item;
								if (item != null && item.GetIscomplete()) {
									CMGeneral general = new CMGeneral();
									CMWmlMycenterFragment fragment = CMWmlMycenterFragment.newInstance(general.FormatUrlBySID(item.GetAnalyze()));
									((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
								} else{
									CMSurveyMedelFragment fragment;
									// The dialog gets mId as an extra argument only when it is
									// non-empty.
									if(!TextUtils.isEmpty(mId)) {
										fragment = CMSurveyMedelFragment.newInstance(0, 1, item.GetID(), CMSurveyReportInnerFragment.this.getString(R.string.survey), mId);
									}else {
										fragment = CMSurveyMedelFragment.newInstance(0, 1, item.GetID(), CMSurveyReportInnerFragment.this.getString(R.string.survey));
									}
									((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 1, CMSurveyReportInnerFragment.this);
								}
							}
						}
					}
				});
			}

		}

		public class SurveyListAdapter extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener{
			@Override
			public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.li_surveylist, parent, false);
				return new ViewHolder(v);
			}

			@Override
			public void onBindViewHolder(ViewHolder holder, int position) {
				TSurveyListItem item = (TSurveyListItem)getItem(position);
				holder.title.setText(item.GetTitle());

				// The subject line is hidden when the subject is null or empty.
				if (item.GetSubject() != null && !"".equals(item.GetSubject())) {
					holder.subject.setVisibility(View.VISIBLE);
					holder.subject.setText(item.GetSubject());
				} else {
					holder.subject.setVisibility(View.GONE);
				}

				// Open surveys show their question count and expiry date, and finished ones their
				// completion time. Both strings are rendered as HTML.
				if (!item.GetIscomplete()) {
					holder.detail.setText(Html.fromHtml(getString(R.string.survey_detail, item.GetQuestioncount(), item.GetExpiredate())));
				}else{
					holder.detail.setText(Html.fromHtml(getString(R.string.survey_finish_time, item.GetCompletetime())));
				}
			}

			@Override
			public int getItemCount() {
				return mSurveyList.size();
			}

			public Object getItem(int position) {
				return mSurveyList.get(position);
			}

			@Override
			public void onRefresh() {
				StartLoad(true);
			}

			@Override
			public void onLoadMore() {
				mSurveyList.RequestMore();
			}

			@Override
			public boolean hasMore() {
				// More rows can be requested until the survey list reports its end.
				return mSurveyList != null && !mSurveyList.IsEnd();
			}
		}
	}

	/**
	 * Builds one page per title in tab_survey_title and keeps each page after it is first created.
	 */
	private class MyAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		private ArrayList<String> ids = null;

		public MyAdapter(FragmentManager fm) {
			super(fm);
			TypedArray menuArray = getResources().obtainTypedArray(R.array.tab_survey_title);
			int count = menuArray.length();
			ids = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				ids.add(menuArray.getString(i));
			}
			menuArray.recycle();
		}

		// the tab position is passed on as the completion state of the page
		private Fragment newItem(int position) {
			Fragment fg = CMSurveyReportInnerFragment.newInstance(CMSurveyReportFragment.this, ids.get(position), mId, position);
			return fg;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			// Returns the cached page when one exists at this position. mFragments is padded with
			// nulls so that pages can be created in any order. For example, asking for position 1
			// on an empty list adds two nulls and stores the new page at index 1, while index 0
			// stays null until it is requested.
			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null) {
					return f;
				}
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
            // The tab count is the number of titles in the resource array.
            return ids.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
            return ids.get(position);
		}
	}
}
