/*
 * Runs a paged survey: CMSurvey loads the questions and reports back through OnUpdateDataFinish,
 * then a ViewPager shows one CMSurveyInnerFragment per question, created lazily and cached by
 * MyAdapter. Buttons, swipes and taps on single-choice options all lead to onPageSelected, which
 * saves the page being left into the shared mSurvey and refuses to move forward while the current
 * question is unanswered. It then steps mSurvey's cursor with Next or Prev to match the pager. On
 * the last question Commit asks for confirmation and submits, and OnRequestFinish reports the
 * outcome. Until a submission succeeds, onPause stores progress with SaveStatus.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMSurvey;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TSurveyItem;
import com.soldenor.mlplayer.business.TSurveyOption;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;

public class CMSurveyFragment extends BaseFragment implements
		ViewPager.OnPageChangeListener,
		IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener {

	/**
	 * Builds the fragment with survey id and title only; trainId then reads as "" in
	 * onActivityCreated, so the plain GetSurvey and CommitAnswer calls are used.
	 */
	public static CMSurveyFragment newInstance(String id, String title) {
		CMSurveyFragment f = new CMSurveyFragment();
		Bundle b = new Bundle();
		b.putString(cSurveyID, id);
		b.putString(cSurveyTitle, title);
		f.setArguments(b);
		return f;
	}

	/**
	 * Also stores trainId under the literal key "trainId"; a non-empty value makes loading use
	 * GetSurvey(id, trainId) and submission use CommitAnswerTrainId.
	 */
	public static CMSurveyFragment newInstance(String id, String title,
			String trainId) {
		CMSurveyFragment f = new CMSurveyFragment();
		Bundle b = new Bundle();
		b.putString(cSurveyID, id);
		b.putString(cSurveyTitle, title);
		b.putString("trainId", trainId);
		f.setArguments(b);
		return f;
	}

	/**
	 * Page count comes from mSurvey.GetItemCount(). The adapter keeps its own list of page
	 * fragments so the outer fragment can fetch the same instance by position to call Save and
	 * onSelected on it.
	 */
	private class MyAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		private Fragment newItem(int position) {
			Fragment fg = CMSurveyInnerFragment.newInstance(CMSurveyFragment.this, position);
			return fg;
		}

		/**
		 * Returns the cached page or creates it. The list is padded with nulls so set(position) is
		 * valid: a first request for position 2 on an empty list adds three nulls and fills slot
		 * 2, leaving slots 0 and 1 to be created when asked for.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment f;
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
			return mSurvey.GetItemCount();
		}
	}

	/**
	 * Submission callback; returns early once the view is gone. Result 0 marks the activity result
	 * OK, sets mCommit so onPause stops saving local status, and closes the screen whether the
	 * dialog is confirmed or cancelled. Any other result only shows a network error and leaves the
	 * survey open to try again.
	 */
	@Override
	public void OnRequestFinish(int Result) {
		if (getView() == null) {
			return;
		}

		cancelWait();
		if (Result == 0) {

			((BaseActivity) getActivity()).setFragmentResult(
					Activity.RESULT_OK);
			mCommit = true;

			DialogUtils.createAlertDialog(getActivity())
					.setMessage(R.string.commit_success)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).create().show();

		} else {
			DialogUtils.createAlertDialog(getActivity())
					.setMessage(R.string.networkerr)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();

		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent)
	{
	}

	/**
	 * Load callback; the wait dialog is cancelled before the view check so it is dismissed even
	 * after the view is destroyed. Result 0 shows the survey, 4 means no questions, and -30, -31
	 * and -17 get their own messages. Any other result uses the generic failure text and
	 * showCallbackMsg.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		cancelWait();

		if (getView() == null) {
			return;
		}

		if (Result == 0) {
			mAdapter.notifyDataSetChanged();

			// Setting the adapter again after the load makes the pager pick up the page count that
			// mSurvey now knows.
			mViewPager.setAdapter(mAdapter);

			// With one question the first page is also the last, so the button reads as finishing
			// from the start; onPageSelected skips its relabelling in that case.
			if (mAdapter.getCount() == 1) {
				mButNext.setText(R.string.survey_finishing);
			}
			// Resumes at mSurvey's current index, which may come from status stored earlier by
			// SaveStatus.
			mCurCheckPosition = mSurvey.GetCurIndex();
			if (mViewPager != null)
				mViewPager.setCurrentItem(mCurCheckPosition);

			// Here position equals mCurCheckPosition, so onPageSelected neither calls Next nor
			// Prev; it only saves the still empty page and lets its onSelected fill it.
			if (mCurCheckPosition == 0) {
				// no changed event 
				onPageSelected(mCurCheckPosition);
			}

			if (mButLast != null)
				mButLast.setEnabled(true);
			if (mButNext != null)
				mButNext.setEnabled(true);
		} else if (Result == 4) {
			DialogUtils.createAlertDialog(getActivity())
					.setMessage(R.string.no_question_info)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setCancelable(false).create().show();
		} else {
			if (Result == -30) { // 没到时间
				toastStr = getString(R.string.exam_not_start);
			} else if (Result == -31) { // 考完了
				toastStr = getString(R.string.exam_end);
			} else if (Result == -17) {
				toastStr = getString(R.string.nopowerexam);
			} else { // 出错
				toastStr = getString(R.string.getsurveyfailed);
				showCallbackMsg(Result);

				mAdapter.notifyDataSetChanged();
			}
		}

		// Only the error branches set toastStr; this dialog closes the screen on OK, and the field
		// is reset so a later callback does not reuse the message.
		if (toastStr != null) {
			DialogUtils.createAlertDialog(getActivity())
					.setMessage(toastStr)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create().show();
		}
		toastStr = null;
	}

	public final static String cSurveyID = "com.soldenor.mlplayer.CMSurveyFragment.SurveyID";
	public final static String cSurveyTitle = "com.soldenor.mlplayer.CMSurveyFragment.SurveyTitle";

	/**
	 * Holds the questions, the answers and the current index; inner pages reach it through
	 * parentFragment.mSurvey. The fragment is passed in as both listeners.
	 */
	private CMSurvey mSurvey = new CMSurvey(this, this);
	private ViewPagerCustom mViewPager;
	/**
	 * Pager position last accepted; onPageSelected compares the new position with it to pick the
	 * page to save and whether to call Next or Prev.
	 */
	private int mCurCheckPosition = 0;
	private MyAdapter mAdapter;
	private Button mButLast = null;
	private Button mButNext = null;
	/**
	 * Set only after a successful submission, so onPause no longer overwrites status for a
	 * finished survey.
	 */
	private boolean mCommit = false;
	private String trainId = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built here with the child fragment manager so it already exists when
		// SetSurvey calls notifyDataSetChanged from onActivityCreated.
		mAdapter = new MyAdapter(getChildFragmentManager());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_examwrap, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.survey);
		setLeftBack();
		setMenu(0);

		// Buttons are looked up before the arguments are read because SetSurvey disables them.
		mButLast = (Button) getView().findViewById(R.id.butlast);
		mButNext = (Button) getView().findViewById(R.id.butnext);
		mButLast.setVisibility(View.VISIBLE);
		mButNext.setVisibility(View.VISIBLE);
		mButLast.setText(R.string.survey_prev);
		mButNext.setText(R.string.survey_next);

		// Moving the pager back triggers onPageSelected, which saves the page being left and calls
		// mSurvey.Prev.
		mButLast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSurvey.isFirst()) {
					toastShow(R.string.survey_begin);
				} else {
					mViewPager.setCurrentItem(mCurCheckPosition - 1);
				}

			}
		});

		// Saves first so GetCurIsAchieve sees the latest input. On the last question it commits
		// instead of moving; otherwise onPageSelected saves and checks again on the move.
		mButNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CMSurveyInnerFragment fg = (CMSurveyInnerFragment) mAdapter
						.getItem(mCurCheckPosition);
				fg.Save();
				if (!mSurvey.GetCurIsAchieve()) {
					toastShow(R.string.survey_noempty);
				} else if (mSurvey.isLast()) {
					Commit();
				} else {

					mViewPager.setCurrentItem(mCurCheckPosition + 1);
				}

			}
		});

		// trainId must be read before SetSurvey, which picks the load call by it.
		Bundle extras = getArguments();
		if (extras != null) {
			String sTmp = extras.getString(cSurveyTitle);
			trainId = extras.getString("trainId", "");
			setTitle(sTmp);
			sTmp = extras.getString(cSurveyID);
			if (sTmp != null)
				SetSurvey(sTmp);
		}

		mViewPager = (ViewPagerCustom) getView().findViewById(
				R.id.contentViewPagerExercise);
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * Detaching the adapter and cancelling mSurvey's pending request stop further page work;
	 * callbacks that still arrive check getView() first.
	 */
	@Override
	public void onDestroyView() {
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager = null;
		}

		if (mSurvey != null) {
			mSurvey.Cancel();
		}
		super.onDestroyView();
	}

	/**
	 * Progress is saved on every pause unless the survey was submitted successfully.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (!mCommit) {
			mSurvey.SaveStatus();
		}
	}

	/**
	 * One question page: Show reads the question at mIndex from the parent's mSurvey, and Save
	 * writes the visible answer back. Choice types use the ListView; types 4 and 5 use the text
	 * box.
	 */
	public static class CMSurveyInnerFragment extends PageFragment implements
			AdapterView.OnItemClickListener {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.ui_survey, container, false);
			return v;
		}

		/**
		 * In loading mode it reports one loading row; otherwise each option text becomes a
		 * checkable row, multiple choice for type 2 and single choice for any other type.
		 */
		private class SurveyAdapter extends BaseAdapter {
			public boolean mbLoading = false;
			private LayoutInflater mInflater = null;
			private ArrayList<String> mLstData = new ArrayList<String>();

			public SurveyAdapter(Context context) {
				mInflater = LayoutInflater.from(context);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Object o = null;
				if (convertView != null)
					o = convertView.getTag();

				String s = new String();
				if (o != null)
					s = o.getClass().getSimpleName();

				// A recycled row is reused as the loading row only when its tag's class name is
				// ViewFirstLoading; otherwise a new row is inflated with a fresh holder tag.
				if (mbLoading) {
					if (convertView == null
							|| !s.equalsIgnoreCase("ViewFirstLoading")) {
						convertView = mInflater.inflate(R.layout.list_loading,
								parent, false);
						CMSurveyReportFragment.CMSurveyReportInnerFragment.ViewFirstLoading viewLoad = new CMSurveyReportFragment.CMSurveyReportInnerFragment.ViewFirstLoading();
						viewLoad.pbar = (ProgressBar) convertView
								.findViewById(R.id.LoadProgress);
						viewLoad.txt = (TextView) convertView
								.findViewById(R.id.LoadText);
						convertView.setTag(viewLoad);
					} else {
						CMSurveyReportFragment.CMSurveyReportInnerFragment.ViewFirstLoading viewLoad = (CMSurveyReportFragment.CMSurveyReportInnerFragment.ViewFirstLoading) convertView
								.getTag();
					}
				} else {

					CompoundButton v = null;
					// Choice rows are reused only when their root id matches the needed row kind,
					// so a change of question type inflates new rows.
					if (mItem.GetType() == 2) {
						if (convertView == null
								|| convertView.getId() != R.id.lstitem_multiple) {
							convertView = mInflater.inflate(
									R.layout.li_multiple_choice, parent, false);
						}
						v = (CompoundButton) convertView
								.findViewById(R.id.lstitem_multiple);
					} else {
						if (convertView == null
								|| convertView.getId() != R.id.lstitem_single) {
							convertView = mInflater.inflate(
									R.layout.li_single_choice, parent, false);
						}
						v = (CompoundButton) convertView
								.findViewById(R.id.lstitem_single);
					}

					String item = (String) getItem(position);
					v.setText(item);
				}
				return convertView;
			}

			void clear() {
				mLstData.clear();
			}

			void add(String item) {
				mLstData.add(item);
			}

			@Override
			public int getCount() {
				return (mbLoading ? 1 : mLstData.size());
			}

			@Override
			public Object getItem(int position) {
				return (mbLoading ? null : mLstData.get(position));
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		}

		public static final int MAX_LENGTH = 500;
		private SurveyAdapter mAdapter = null;
		private TextView mTxtCategory = null;
		private TextView mTxtQuestion = null;
		private ListView mLstAnswer = null;
		LinearLayout layoutEdit = null;
		TextView textEidtLength = null;
		private EditText mEdtAnswer = null;
		private TSurveyItem mItem = null;
		private int mIndex = 0;
		private String[] types = null;
		private CMSurveyFragment parentFragment;
		LinearLayout srollview;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			srollview = (LinearLayout) getView()
					.findViewById(R.id.scrollView);

			types = getResources().getStringArray(R.array.qa_type_list);
			mTxtCategory = (TextView) getView().findViewById(R.id.txtcategory);
			mTxtCategory.setVisibility(View.VISIBLE);

			mTxtQuestion = (TextView) getView().findViewById(R.id.txtquestion);
			layoutEdit = (LinearLayout) getView()
					.findViewById(R.id.layoutEdit);
			textEidtLength = (TextView) getView().findViewById(R.id.edittext);
			// The counter starts at 0 of MAX_LENGTH and afterTextChanged refreshes it; with 12
			// characters typed it formats 12 and 500 into content_continue.
			textEidtLength
					.setText(Html
							.fromHtml(getString(R.string.content_continue, 0,
									MAX_LENGTH)));

			mEdtAnswer = (EditText) getView().findViewById(R.id.edtanswer);
			mEdtAnswer.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					textEidtLength.setText(Html.fromHtml(getString(
							R.string.content_continue, s.length(), MAX_LENGTH)));
				}
			});
			mLstAnswer = (ListView) getView().findViewById(R.id.list);

			mAdapter = new SurveyAdapter(getActivity());
			mLstAnswer.setAdapter(mAdapter);
			mLstAnswer.setOnItemClickListener(this);

		}

		/**
		 * mAdapter is set only in onActivityCreated, so a selection before the view exists does
		 * nothing.
		 */
		@Override
		protected void onSelected() {
			if (mAdapter != null) {
				Show();
			}
		}

		/**
		 * The parent and position go through the constructor rather than arguments.
		 */
		public static CMSurveyInnerFragment newInstance(
				CMSurveyFragment parent, int position) {
			CMSurveyInnerFragment f = new CMSurveyInnerFragment(parent,
					position);
			return f;
		}

		public CMSurveyInnerFragment() {
		}

		@SuppressLint("all")
		public CMSurveyInnerFragment(BaseFragment parent) {
			super(parent);
		}

		@SuppressLint("all")
		public CMSurveyInnerFragment(CMSurveyFragment parent, int position) {
			super(parent);
			parentFragment = parent;
			mIndex = position;
		}

		/**
		 * SetAnswer takes no index, so answers go to mSurvey's current item; callers save before
		 * Next or Prev moves it. Types 1 and 3 set only the checked option, nothing if none is
		 * checked. Type 2 writes true or false for every option, so unchecking clears it. Types 4
		 * and 5 store the text, an empty box as "".
		 */
		void Save() {

			if (mItem != null) {
				switch (mItem.GetType()) {
				case 1:
				case 3: { // Single, YesOrNo
					int pos = mLstAnswer.getCheckedItemPosition();

					if (pos >= 0)
						parentFragment.mSurvey.SetAnswer(pos, true);
					break;
				}
				case 2: { // Multiple
					SparseBooleanArray array = mLstAnswer
							.getCheckedItemPositions();
					int nCount = parentFragment.mSurvey.GetItemOptionCount();
					for (int i = 0; i < nCount; i++)
						if (array.get(i))
							parentFragment.mSurvey.SetAnswer(i, true);
						else
							parentFragment.mSurvey.SetAnswer(i, false);
					break;
				}
				case 4:
				case 5: { // FillIn, Subject
					String str = mEdtAnswer.getText().toString();
					if (str != null && str.length() > 0)
						parentFragment.mSurvey.SetAnswer(str);
					else
						parentFragment.mSurvey.SetAnswer("");
				}
					break;
				}
			}
		}

		/**
		 * Loads question mIndex into a fresh TSurveyItem. The type label comes from qa_type_list
		 * at type minus 1, so type 2 uses the second entry, shown in brackets in theme_normal
		 * color before the question. Saved answers are restored only when GetCurIsAchieve is true.
		 */
		void Show() {
			mItem = new TSurveyItem();
			parentFragment.mSurvey.GetItem(mIndex, mItem);
			mTxtCategory.setText(mItem.GetCategory());

			SpannableString cateString = new SpannableString("["
					+ this.types[mItem.GetType() - 1] + "]");
			cateString.setSpan(new ForegroundColorSpan(getResources()
					.getColor(R.color.theme_normal)), 0, cateString.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			mTxtQuestion.setText("");
			mTxtQuestion.append(cateString);
			mTxtQuestion.append("   " + mItem.GetQuestion());

			// FOCUS_AFTER_DESCENDANTS lets the text box inside the container take focus before the
			// container itself.
			if (mItem.GetType() == 4
					|| mItem.GetType() == 5) {
				mLstAnswer.setVisibility(View.GONE);

				layoutEdit.setVisibility(View.VISIBLE);
				srollview
						.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

				if (parentFragment.mSurvey.GetCurIsAchieve()) {
					if (mItem.GetAnswer() == null) {
						mEdtAnswer.setText("");
					} else {
						mEdtAnswer.setText(mItem.GetAnswer());
					}

				}
			} else {
				// Data and checks are cleared first so the previous contents of this page's list
				// do not carry over.
				mAdapter.clear();
				mLstAnswer.clearChoices();
				layoutEdit.setVisibility(View.GONE);
				mLstAnswer.setVisibility(View.VISIBLE);
				if (mItem.GetType() == 2) { // 多结果
					mLstAnswer.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				} else {
					mLstAnswer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				}
				// Option count and options are read from mSurvey's current item, as is
				// GetCurIsAchieve.
				int nOptionCount = parentFragment.mSurvey.GetItemOptionCount();

				for (int i = 0; i < nOptionCount; i++) {
					TSurveyOption option = new TSurveyOption();
					parentFragment.mSurvey.GetItemOption(i, option);
					mAdapter.add(option.GetText());

					if (parentFragment.mSurvey.GetCurIsAchieve()) {
						if (option.GetCheck()) {
							mLstAnswer.setItemChecked(i, true);
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			}

			getView().invalidate();

		}

		/**
		 * A tap on a non-multiple question moves on at once, committing on the last question; the
		 * page change or Commit then saves the tapped choice. Multiple choice waits for the
		 * buttons.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mItem.GetType() != 2) {
				// 滚动跳
				if (parentFragment.mSurvey.isLast()) {
					parentFragment.Commit();
				} else {
					parentFragment.mViewPager
							.setCurrentItem(parentFragment.mCurCheckPosition + 1);
				}
			}

		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Saves the page at the old mCurCheckPosition before mSurvey moves, then relabels the next
	 * button. A forward move on an unanswered question snaps back; e.g. at 2, swiping to 3 saves
	 * 2, fails, and calls setCurrentItem(2), whose event saves 2 again, calls neither Next nor
	 * Prev, and refreshes page 2.
	 */
	@Override
	public void onPageSelected(int position) {

		CMSurveyInnerFragment fg = (CMSurveyInnerFragment) mAdapter
				.getItem(mCurCheckPosition);
		fg.Save();

		// 处理最后一个按钮
		if (mAdapter.getCount() != 1) {
			if (position == mAdapter.getCount() - 1) {
				mButNext.setText(R.string.survey_finishing);
			} else {
				mButNext.setText(R.string.survey_next);
			}
		}

		// 是否已回答，如果未回答则回滚
		if (position > mCurCheckPosition) {
			if (!mSurvey.GetCurIsAchieve()) {
				toastShow(R.string.survey_noempty);
				mViewPager.setCurrentItem(position - 1);
				return;
			} else {
				mSurvey.Next();
			}
		} else if (position < mCurCheckPosition) {
			mSurvey.Prev();
		}

		mCurCheckPosition = position;
		CMSurveyInnerFragment fg1 = (CMSurveyInnerFragment) mAdapter
				.getItem(mCurCheckPosition);
		fg1.onSelected();
	}

	/**
	 * Saves the current page, then asks to confirm; on OK it shows a wait dialog whose cancel
	 * aborts the request and submits with or without trainId. Choosing cancel leaves everything as
	 * it was.
	 */
	void Commit() {
		CMSurveyInnerFragment fg = (CMSurveyInnerFragment) mAdapter
				.getItem(mCurCheckPosition);
		fg.Save(); // final save

		DialogUtils.createAlertDialog(getActivity())
				.setMessage(R.string.comfirmuploadsurvey)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startWait(getString(R.string.committing),
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										if (mSurvey != null) {
											mSurvey.Cancel();
										}
									}
								});
						// CommitAnswerTrainId
						if (TextUtils.isEmpty(trainId)) {
							mSurvey.CommitAnswer();
						} else {
							mSurvey.CommitAnswerTrainId(trainId);
						}

					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Navigation is disabled until OnUpdateDataFinish re-enables it after a successful load; the
	 * load call is chosen by whether trainId is empty.
	 */
	void SetSurvey(String sID) {
		startWait();

		mButLast.setEnabled(false);
		mButNext.setEnabled(false);

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}

		if (TextUtils.isEmpty(trainId)) {
			mSurvey.GetSurvey(sID);
		} else {
			mSurvey.GetSurvey(sID, trainId);
		}
	}

}
