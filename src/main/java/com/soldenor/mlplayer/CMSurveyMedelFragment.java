/*
 * Shows the detail page for one survey, exercise or exam, chosen by the "type" argument (1, 2 or
 * 3), and starts the matching activity from its button. onActivityCreated reads the arguments,
 * draws an empty header, starts an asynchronous fetch by id and shows a wait indicator.
 * OnUpdateDataFinish takes the first item of the fetched list and publishes it to CMGlobal's
 * mExamExeciseUIData. It then calls updateView to fill the header, summary text, detail rows,
 * toolbar menu and button. Child screens report back through onFragmentResult, and the mback flag
 * makes onResume refresh progress and counts once after a child screen was opened.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.CMExercise;
import com.soldenor.mlplayer.business.CMExerciseList;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSurveyList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

import java.text.NumberFormat;

/**
 * Acts as the listener for both the child fragment results and the completion of the list fetches
 * started here.
 */
public class CMSurveyMedelFragment extends BaseFragment implements
		BaseActivity.OnFragmentResultListener, IMCommon.IMUpdateDataListener {
	/**
	 * Request codes passed to startDialogFragmentForResult and matched again in onFragmentResult.
	 */
	public static final int SURVEY_REQUEST = 1;
	public static final int EXAM_REQYEST = 3;
	public static final int WRONG_REQUEST = 4;

	/**
	 * Its tag holds the number of children the layout had before any detail rows were added. That
	 * number is the start index of the dynamic rows and shows whether they were already inflated.
	 */
	LinearLayout contentLayout = null;
	TextView title = null;

	TextView subject = null;
	TextView needText = null;
	TextView mWrongText = null;
	ImageView mTagImage = null;
	View line = null;

	private Button button = null;
	/**
	 * 1 is a survey, 2 an exercise and 3 an exam. Any other value leaves the page empty and the
	 * button inert.
	 */
	private int nType = 0;
	/**
	 * Question index to resume at, copied from the loaded item.
	 */
	private int nIndex = 0;
	/**
	 * Seconds handed to the exam screen: the smaller of the remaining time and the full duration.
	 */
	private int time = 0;
	private String strId = "";
	private String trainId;
	/**
	 * Set when a child screen is opened, so that the next onResume refreshes once and clears it.
	 */
	private boolean mback = false;
	/**
	 * Only one of the three lists is created, according to nType, and the matching item field
	 * takes element 0 of it when loading finishes.
	 */
	private CMSurveyList mSurveyList = null;
	private CMExamList mExamList = null;
	private CMExerciseList mExerciseList = null;
	TSurveyListItem surveyItem = null;
	TExamListItem examItem = null;
	TExerciseListItem exerItem = null;

	/**
	 * Without trainId in the bundle, onActivityCreated falls back to "" and the survey is fetched
	 * and opened without a train id.
	 */
	public static CMSurveyMedelFragment newInstance(int type, int itype,
			String id, String topTitle) {
		CMSurveyMedelFragment f = new CMSurveyMedelFragment();

		Bundle b = new Bundle();
		b.putInt("mode", type);
		b.putInt("type", itype);
		b.putString("id", id);
		b.putString("topTitle", topTitle);
		f.setArguments(b);

		return f;
	}

	/**
	 * The trainId is forwarded to GetSurveyById and to CMSurveyFragment when it is non-empty.
	 */
	public static CMSurveyMedelFragment newInstance(int type, int itype,
			String id, String topTitle, String trainId) {
		CMSurveyMedelFragment f = new CMSurveyMedelFragment();

		Bundle b = new Bundle();
		b.putInt("mode", type);
		b.putInt("type", itype);
		b.putString("id", id);
		b.putString("topTitle", topTitle);
		b.putString("trainId", trainId);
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
		View v = inflater.inflate(R.layout.ui_my_survey_page, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The views are looked up here because getView() is only available once onCreateView has
		// returned.
		setLeftBack();
		title = (TextView) getView().findViewById(R.id.title);
		subject = (TextView) getView().findViewById(R.id.subject);
		needText = (TextView) getView().findViewById(R.id.need_text);
		contentLayout = (LinearLayout) getView().findViewById(R.id.content);
		// Records the count of static children, so the dynamic rows appended later can be told
		// apart from them.
		contentLayout.setTag(contentLayout.getChildCount());
		button = (Button) getView().findViewById(R.id.button);

		mTagImage = (ImageView) getView().findViewById(R.id.imageTag);
		mTagImage.setVisibility(View.GONE);
		line = getView().findViewById(R.id.line);
		line.setVisibility(View.GONE);

		nType = getArguments().getInt("type");
		strId = getArguments().getString("id");
		trainId = getArguments().getString("trainId", "");
		// The item fields are still null here, so updateView only sets the title and menu, then
		// returns with the button hidden.
		updateView();

		// The survey list receives the listener through its constructor, while the other two lists
		// get it through SetListener.
		if (nType == 1) {
			mSurveyList = new CMSurveyList(this);
			if (TextUtils.isEmpty(trainId)) {
				mSurveyList.GetSurveyById(strId);
			} else
				mSurveyList.GetSurveyById(strId, trainId);
		} else if (nType == 2) {
			mExerciseList = new CMExerciseList();
			mExerciseList.SetListener(this);
			mExerciseList.GetExerciseById(strId);
		} else if (nType == 3) {
			mExamList = new CMExamList();
			mExamList.SetListener(this);
			mExamList.GetExamById(strId);
		}

		// The wait indicator stays up until OnUpdateDataFinish calls cancelWait.
		startWait();
	}

	/**
	 * Renders the page from the current item. It runs after each load, on resume and after an exam
	 * result, so the rows it inflates are reused instead of being added twice.
	 */
	private void updateView() {
		// The button stays hidden until an item is present. An early return below also skips
		// setting its click listener.
		button.setVisibility(View.GONE);

		CMExercise handler = new CMExercise();
		if (nType == 1) {
			String topTitle = getArguments().getString("topTitle");
			if (topTitle != null && topTitle.length() > 0) {
				setTitle(topTitle);
			} else {
				setTitle(R.string.survey);
			}
			setMenu(0);

			if (surveyItem == null) {
				return;
			}

			button.setVisibility(View.VISIBLE);
			line.setVisibility(View.GONE);

			title.setText(surveyItem.GetTitle());

			if (surveyItem.GetSubject() != null
					&& !"".equals(surveyItem.GetSubject())) {
				subject.setText(surveyItem.GetSubject());
			} else {
				subject.setVisibility(View.GONE);
			}
			// Html.fromHtml lets the string resource carry markup around the formatted counts.
			needText.setText(Html.fromHtml(getString(R.string.survey_detail1,
					surveyItem.GetQuestioncount(),
					surveyItem.GetCompletecount())));

			// A completed survey uses a different set of detail rows.
			int descId = R.array.survey_detail;
			if (surveyItem.GetIscomplete()) {
				descId = R.array.survey_detail_success;
				button.setText(getString(R.string.start_complete_survey));
			} else {
				button.setText(getString(R.string.startsurvey));
			}

			// Each entry of the typed array is a string resource id that becomes one row, tagged
			// with that id.
			TypedArray menuArray = getResources().obtainTypedArray(descId);
			// Rows are inflated only while the child count still equals the stored tag. After that
			// the first set inflated is kept and only its values are refreshed.
			if (((Integer) (contentLayout.getTag())).intValue() == contentLayout
					.getChildCount()) {
				for (int i = 0; i < menuArray.length(); i++) {
					View view = LayoutInflater.from(getActivity()).inflate(
							R.layout.li_survey_msg, contentLayout, false);
					view.setTag(menuArray.getResourceId(i, 0));
					contentLayout.addView(view);
				}
			}
			// A TypedArray must be recycled after use.
			menuArray.recycle();
			// Each row uses child 0 for the label and child 1 for the value. A tag with no
			// matching case shows only its label.
			for (int i = (Integer) contentLayout.getTag(); i < contentLayout
					.getChildCount(); i++) {

				LinearLayout view = (LinearLayout) contentLayout.getChildAt(i);
				int tag = (Integer) view.getTag();
				((TextView) (view.getChildAt(0))).setText(tag);
				switch (tag) {

				case R.string.description1:

					String desc = surveyItem.GetDesc();
					((TextView) (view.getChildAt(1))).setText(desc == null
							|| desc.equals("") ? getString(R.string.justempty)
							: desc);
					break;
				case R.string.complite_time1:

					((TextView) (view.getChildAt(1))).setText(surveyItem
							.GetCompletetime());
					break;
				case R.string.survey_stop_date:
					((TextView) view.getChildAt(0)).setText(getString(R.string.survey_stop_date));
					((TextView) (view.getChildAt(1))).setText(surveyItem
							.GetExpiredate());
					break;
				}
			}

		} else if (nType == 2) {
			subject.setVisibility(View.GONE);
			// This view is looked up only in the exercise branch, and onResume and
			// onFragmentResult use it only for exercises.
			mWrongText = (TextView) getView().findViewById(R.id.wrongtext);
			setTitle(R.string.survey);

			if (exerItem == null) {
				return;
			}
			nIndex = exerItem.GetCurIndex();

			button.setVisibility(View.VISIBLE);
			line.setVisibility(View.GONE);

			// The wrong-answer count for this exercise id decides between hiding the badge and
			// showing a menu entry that opens the wrong-question review.
			int count = handler.GetWrongCountExcise(strId);
			if (count == 0)
				mWrongText.setVisibility(View.GONE);
			else {

				setMenu(R.menu.menu_execise_wrong);

				// Opens CMExamExerciseFragment with first argument 2 for a result under
				// WRONG_REQUEST, and sets mback so onResume refreshes afterwards.
				setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						mback = true;
						// 跳转到解析页面
						CMExamExerciseFragment fragment = CMExamExerciseFragment
								.newInstance(2, strId,
										exerItem.GetTitle(), nIndex, 0);
						((BaseActivity) getActivity())
								.startDialogFragmentForResult(fragment,
										WRONG_REQUEST, CMSurveyMedelFragment.this);

						return true;
					}
				});

				mWrongText.setVisibility(View.VISIBLE);
				mWrongText.setText(String.valueOf(count));

			}

			title.setText(exerItem.GetTitle());

			int nCcount = exerItem.GetCompleteCount();

			String string = String.format(
					getString(R.string.exam_exercise_detail), nCcount,
					exerItem.GetQuestioncount());
			String right = "";
			// Accuracy is the right answers over the completed count. For example, 7 right of 8
			// gives 0.875, which the percent formatter with one minimum fraction digit shows as
			// "87.5%". A completed count of zero takes the literal "0.0%" and avoids dividing by
			// zero.
			if (nCcount != 0) {
				double mRcount = handler.GetRightCountExcise(strId) * 1.0
						/ (nCcount * 1.0);
				NumberFormat number = NumberFormat.getPercentInstance();
				number.setMinimumFractionDigits(1);
				String str = number.format(mRcount);
				right = getString(R.string.exciseright, str);

			} else {
				right = getString(R.string.exciseright, "0.0%");
			}
			// Joined with a full-width comma to fit the resource text.
			string += "，" + right;
			needText.setText(Html.fromHtml(string));

			TypedArray menuArray = getResources().obtainTypedArray(
					R.array.exer_detail);

			if (((Integer) (contentLayout.getTag())).intValue() == contentLayout
					.getChildCount()) {
				for (int i = 0; i < menuArray.length(); i++) {

					View view = LayoutInflater.from(getActivity()).inflate(
							R.layout.li_survey_msg, contentLayout, false);
					view.setTag(menuArray.getResourceId(i, 0));
					contentLayout.addView(view);
				}
			}
			menuArray.recycle();

			for (int i = (Integer) contentLayout.getTag(); i < contentLayout
					.getChildCount(); i++) {
				LinearLayout view = (LinearLayout) contentLayout.getChildAt(i);
				int tag = (Integer) view.getTag();
				((TextView) (view.getChildAt(0))).setText(tag);
				switch (tag) {
				case R.string.publishdate:
					((TextView) (view.getChildAt(1)))
							.setText(exerItem.GetPubdate());
					break;
				case R.string.surveycategory:
					String cate = exerItem.GetCategory();

					((TextView) (view.getChildAt(1)))
							.setText(cate == null || cate.length() == 0 ? getString(R.string.justempty)
									: cate);
					break;
				case R.string.description1:

					String desc = exerItem.GetDesc();

					((TextView) (view.getChildAt(1)))
							.setText(desc == null || desc.length() == 0 ? getString(R.string.justempty)
									: desc);
					break;
				}
			}

			if (nCcount == 0)
				button.setText(getString(R.string.startexcise));
			else
				button.setText(getString(R.string.startexciseagain));
		} else if (nType == 3) {

			subject.setVisibility(View.GONE);
			setTitle(R.string.survey);
			setMenu(0);

			if (examItem == null) {
				return;
			}

			nIndex = examItem.GetCurrIndex();
			// The ranking menu appears only when a rank URL exists. Its click adds the session id
			// to the URL and opens it in a web fragment.
			String strUrl = examItem.GetRankurl();
			if (strUrl == null || strUrl.length() == 0)
				setMenu(0);
			else {

				setMenu(R.menu.menu_rank);

				setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						String strUrl = examItem.GetRankurl();
						CMGeneral wml = new CMGeneral();
						strUrl = wml.FormatUrlBySID(strUrl);
						CMWmlFragment fragment = CMWmlFragment.newInstance(
								null, strUrl, getString(R.string.ranking), null);
						((BaseActivity) getActivity()).PushFragmentTo(fragment,
								null, 0);
						return true;
					}
				});

			}

			title.setText(examItem.GetTitle());
			button.setVisibility(View.VISIBLE);
			line.setVisibility(View.GONE);
			mTagImage.setVisibility(View.GONE);
			// Float.parseFloat throws if the score string is not numeric. A value of -1 is treated
			// as not yet scored, giving the "correcting" tag and a "***" score below.
			float testScores = Float.parseFloat(examItem.GetTestscores());

			int enableExam = examItem.GetEnableExam();
			// enableExam 0 shows a retake button only when the score is at least 0, below the pass
			// mark, and attempts remain. With a total of 3 and a current count of 1, the message
			// shows 3 - 1 = 2 attempts left. Otherwise the button is hidden and the line shown.
			if (enableExam == 0) {
				if (testScores >= 0
						&& testScores < examItem.GetPassmark()
						&& examItem.GetCurrNumber() < examItem.GetTotalNumber()) {

					// The attempts-left text is drawn in the smaller size over its whole length,
					// then appended to the main label.
					SpannableStringBuilder twoStyle = new SpannableStringBuilder(
							getString(
									R.string.exam_again_info,
									examItem.GetTotalNumber()
											- examItem.GetCurrNumber()));
					twoStyle.setSpan(
							new AbsoluteSizeSpan(getResources()
									.getDimensionPixelOffset(
											R.dimen.text_small_less)), 0,
							twoStyle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					SpannableStringBuilder oneStyle;

					// A remaining time below the full duration in seconds means an attempt was
					// begun. For example, a 30 minute exam is 1800 s, so 1200 s remaining gives
					// "continue" rather than "start".
					if (examItem.GetRemainTime() < examItem.GetDuration() * 60)
						oneStyle = new SpannableStringBuilder(
								getString(R.string.continueexam) + " ");
					else oneStyle = new SpannableStringBuilder(
							getString(R.string.startexam) + " ");
					oneStyle.append(twoStyle);
					button.setText(oneStyle);
					button.setEnabled(true);
				} else {
					line.setVisibility(View.VISIBLE);
					button.setVisibility(View.GONE);
				}
			} else if (enableExam == 1) {

				if (examItem.GetViewAnswer()) {
					button.setEnabled(true);
					button.setText(getString(R.string.checkexam));
				} else {
					button.setEnabled(false);
					button.setText(getString(R.string.exam_disable_view));
					button.setVisibility(View.GONE);
					line.setVisibility(View.VISIBLE);
				}
			} else {

				if (examItem.GetViewAnswer()) {
					button.setEnabled(true);
					button.setText(getString(R.string.checkexam));
				} else {
					button.setEnabled(false);
					button.setText(getString(R.string.exam_disable_view));
					button.setVisibility(View.GONE);
					line.setVisibility(View.VISIBLE);
				}
			}

			// The tag image is "correcting" for -1, "pass" at or above the pass mark, and "not
			// pass" otherwise.
			if (examItem.GetIsCompleted()) {
				mTagImage.setVisibility(View.VISIBLE);
				if (testScores == -1) {
					mTagImage
							.setImageResource(R.drawable.ic_exam_tag_correcting);
				} else if (testScores >= examItem.GetPassmark()) {
					mTagImage.setImageResource(R.drawable.ic_exam_tag_pass);
				} else {
					mTagImage.setImageResource(R.drawable.ic_exam_tag_notpass);
				}
			}

			// Takes the smaller of the two values. For example, 1200 s remaining in a 30 minute
			// exam gives time = 1200.
			if (examItem.GetRemainTime() < examItem.GetDuration() * 60) {
				time = examItem.GetRemainTime();
			} else {
				time = examItem.GetDuration() * 60;
			}
			String string;
			// A completed exam shows its score ("***" while it is -1) followed by the completion
			// time, or by the "just now" text when that time is empty. An exam not yet completed
			// shows the user's completion count.
			if (examItem.GetIsCompleted()) {
				if (examItem.GetCompletetime().equals(""))
					string = getString(R.string.exam_examlist_detail3,
							getString(R.string.examjustnow));
				else string = getString(R.string.exam_examlist_detail3,
						examItem.GetCompletetime());
				if (testScores == -1) {
					string = getString(R.string.exam_examlist_detail2, "***")
							+ string;
				} else {
					string = getString(R.string.exam_examlist_detail2,
							String.valueOf(testScores)) + string;
				}
			} else {
				string = getString(R.string.exam_detail,
						examItem.GetUsercompletecount());
			}
			needText.setText(Html.fromHtml(string));
			needText.setVisibility(View.VISIBLE);

			String category = examItem.GetCategory();
			if (category == null || category.length() == 0)
				category = getString(R.string.justempty);
			TypedArray menuArray = getResources().obtainTypedArray(
					R.array.exam_detail);
			if (((Integer) (contentLayout.getTag())).intValue() == contentLayout
					.getChildCount()) {
				for (int i = 0; i < menuArray.length(); i++) {

					View view = LayoutInflater.from(getActivity()).inflate(
							R.layout.li_survey_msg, contentLayout, false);
					view.setTag(menuArray.getResourceId(i, 0));
					contentLayout.addView(view);
				}
			}
			menuArray.recycle();
			for (int i = (Integer) contentLayout.getTag(); i < contentLayout
					.getChildCount(); i++) {
				LinearLayout view = (LinearLayout) contentLayout.getChildAt(i);
				int tag = (Integer) view.getTag();
				((TextView) (view.getChildAt(0))).setText(tag);
				switch (tag) {

				case R.string.publishdate:
					((TextView) (view.getChildAt(1)))
							.setText(examItem.GetPubdate());
					break;
				case R.string.survey_start_date:

					((TextView) (view.getChildAt(1)))
							.setText(examItem.GetTimes());
					break;
				case R.string.description1:

					String desc = examItem.GetDesc();
					((TextView) (view.getChildAt(1)))
							.setText(desc == null || desc.length() == 0 ? getString(R.string.justempty)
									: desc);
					break;
				case R.string.timelong1:

					// A duration of -1 is shown with the "max time" text, and any other value as
					// minutes.
					int time = examItem.GetDuration();
					((TextView) (view.getChildAt(1)))
							.setText(time == -1 ? getString(R.string.maxtime)
									: time + getString(R.string.time_m));
					break;
				case R.string.passcredit:

					((TextView) (view.getChildAt(1))).setText(String
							.valueOf(examItem.GetPassmark()));
					break;
				case R.string.totalcredit:

					((TextView) (view.getChildAt(1))).setText(String
							.valueOf(examItem.GetFullmark()));
					break;
				case R.string.titletotal:
					((TextView) (view.getChildAt(1)))
							.setText(examItem.GetQuestioncount() + "");
					break;
				}
			}
		}
		// The listener is set again on each updateView and branches on nType when clicked. It
		// reads the item fields, which are non-null because of the early returns above.
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (nType == 1) {
					// A completed survey opens its analysis URL, with the session id added, and
					// pops all other fragments. Otherwise the survey form opens for a result under
					// SURVEY_REQUEST.
					if (surveyItem != null && surveyItem.GetIscomplete()) {
						CMGeneral general = new CMGeneral();
						CMWmlMycenterFragment fragment = CMWmlMycenterFragment
								.newInstance(general.FormatUrlBySID(surveyItem
										.GetAnalyze()));
						((BaseActivity) getActivity())
								.PushFragmentToDetailsWithPopAll(fragment);

					} else {

						CMSurveyFragment fragment;
						if (TextUtils.isEmpty(trainId))
							fragment = CMSurveyFragment.newInstance(strId,
									surveyItem.GetTitle());
						else {
							fragment = CMSurveyFragment.newInstance(strId,
									surveyItem.GetTitle(), trainId);
						}
						((BaseActivity) getActivity())
								.startDialogFragmentForResult(fragment,
										SURVEY_REQUEST, CMSurveyMedelFragment.this);
					}
				} else if (nType == 2) {

					// Opens the exercise at nIndex and sets mback so that onResume refreshes the
					// counts on return.
					mback = true;
					CMExamExerciseFragment fragment = CMExamExerciseFragment
							.newInstance(1, strId,
									exerItem.GetTitle(), nIndex, 0);
					((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
				} else if (nType == 3) {
					// Repeats the retake condition from updateView, so the click does something
					// only when the retake button was shown. When offline, it shows a network
					// toast instead of opening the exam.
					int enableExam = examItem.GetEnableExam();
					float testScores = Float.parseFloat(examItem
							.GetTestscores());
					if (enableExam == 0) {

						if (testScores >= 0
								&& testScores < examItem.GetPassmark()
								&& examItem.GetCurrNumber() < examItem
										.GetTotalNumber()) {
							CMGeneral gl = new CMGeneral();
							if (gl.IsOffline()) {
								CMSurveyMedelFragment.this
										.toastShow(R.string.networkerr);
							} else {
								mback = true;
								// Passes the remaining seconds computed in updateView. The result
								// comes back under EXAM_REQYEST.
								CMExamExerciseFragment fragment = CMExamExerciseFragment
										.newInstance(4,
												strId, examItem.GetTitle(),
												nIndex, time);
								((BaseActivity) getActivity())
										.startDialogFragmentForResult(fragment,
												EXAM_REQYEST, CMSurveyMedelFragment.this);
							}
						}

					} else if (examItem.GetViewAnswer()) {
						// For exams that are no longer enabled, this opens the answers with first
						// argument 5 and time -1, popping all other fragments.
						mback = true;
						// 考试完成跳转到查看答案页面
						CMExamExerciseFragment fragment = CMExamExerciseFragment
								.newInstance(5,
										strId, examItem.GetTitle(), nIndex,
										-1);
						((BaseActivity) getActivity())
								.PushFragmentToDetailsWithPopAll(fragment);
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs only after a child screen was opened, since mback is cleared straight away. It uses
		// the global exercise list when one was published, and creates one otherwise.
		if (mback == true && nType == 2) {
			CMGlobal gl = CMGlobal.getInstance();
			mback = false;

			// The question count is read before Refresh updates the item.
			int nQuestioncount = exerItem.GetQuestioncount();
			CMExerciseList mExecise = gl.mExamExeciseUIData.exexiselist;
			if (mExecise == null) {
				mExecise = new CMExerciseList();
			}
			mExecise.Refresh(exerItem);// 更新已做记录和最近作答

			// After Refresh, the index, wrong badge, button label and accuracy are recomputed the
			// same way as in updateView.
			nIndex = exerItem.GetCurIndex();
			CMExercise handlerp = new CMExercise();
			int mWrongCount = handlerp.GetWrongCountExcise(strId);
			if (mWrongCount == 0) {

				setMenu(0);

				mWrongText.setVisibility(View.GONE);
			} else {

				setMenu(R.menu.menu_execise_wrong);

				mWrongText.setVisibility(View.VISIBLE);
				mWrongText.setText(String.valueOf(mWrongCount));

				setMenu(R.menu.menu_execise_wrong);
				setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						mback = true;

						// 跳转到解析页面
						CMExamExerciseFragment fragment = CMExamExerciseFragment
								.newInstance(2, strId,
										exerItem.GetTitle(), nIndex, 0);
						((BaseActivity) getActivity())
								.startDialogFragmentForResult(fragment,
										WRONG_REQUEST, CMSurveyMedelFragment.this);

						return true;
					}
				});
			}

			int nCcount = exerItem.GetCompleteCount();
			if (nCcount > 0)
				button.setText(getString(R.string.startexciseagain));
			else button.setText(getString(R.string.startexcise));

			String string = String.format(
					getString(R.string.exam_exercise_detail), nCcount,
					nQuestioncount);
			String right = "";
			if (nCcount != 0) {
				double mRcount = handlerp.GetRightCountExcise(strId) * 1.0
						/ (nCcount * 1.0);
				NumberFormat number = NumberFormat.getPercentInstance();
				number.setMinimumFractionDigits(1);
				String str = number.format(mRcount);
				right = getString(R.string.exciseright, str);

			} else {
				String str = "0.0%";

				right = getString(R.string.exciseright, str);
			}
			string += "，" + right;
			needText.setText(Html.fromHtml(string));
		}

		// A fresh list with this fragment as its listener is used for the update and any reload.
		if (nType == 3 && mback == true) {
			mback = false;

			CMGlobal gl = CMGlobal.getInstance();
			mExamList = new CMExamList();

			mExamList.SetListener(this);
			// With no finished attempt yet, the progress the exam screen left in the global UI
			// data is copied into the item and saved through Update. After that, nIndex and time
			// match it. Otherwise only the question index is copied.
			if (examItem.GetCurrNumber() == 0) {
				button.setText(getString(R.string.continueexam));
				int count = gl.mExamExeciseUIData.examcount;
				int nTime = gl.mExamExeciseUIData.examduration;
				examItem.SetCurrIndex(count);
				examItem.SetRemainTime(nTime);
				mExamList.Update(examItem);

				nIndex = examItem.GetCurrIndex();
				time = examItem.GetRemainTime();
			} else {

				int count = gl.mExamExeciseUIData.examcount;
				examItem.SetCurrIndex(count);
				nIndex = examItem.GetCurrIndex();
			}
			// Re-renders first. A completed exam is then fetched again, and the wait indicator
			// appears only if GetExamById reports that the request started.
			updateView();

			if (examItem.GetIsCompleted()) {
				if (mExamList.GetExamById(strId))
					startWait();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	/**
	 * cancelWait runs whether or not the view still exists. The null check skips the UI work when
	 * the fragment's view is gone.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		cancelWait();

		if (getView() != null) {

			// A Result of 0 means success: element 0 becomes the current item and is published to
			// the global UI data that the child screens share.
			if (Result == 0) {
				if (nType == 1) {
					surveyItem = mSurveyList.get(0);

					CMGlobal.getInstance().mExamExeciseUIData.surveyitem = surveyItem;
				} else if (nType == 2) {

					exerItem = mExerciseList.get(0);

					CMGlobal.getInstance().mExamExeciseUIData.exciseitem = exerItem;
					CMGlobal.getInstance().mExamExeciseUIData.exexiselist = mExerciseList;
				} else if (nType == 3) {
					examItem = mExamList.get(0);

					CMGlobal.getInstance().mExamExeciseUIData.examitem = examItem;
					// The global exam list is kept if one is already set. It is updated with the
					// item so later screens see the same state.
					if (CMGlobal.getInstance().mExamExeciseUIData.examelist == null) {
						CMGlobal.getInstance().mExamExeciseUIData.examelist = mExamList;
					}
					// Tells the host activity whether this exam is completed.
					Intent bd = new Intent();
					bd.putExtra("iscompleted", examItem.GetIsCompleted());
					((BaseActivity) getActivity()).setResult(Activity.RESULT_OK, bd);
					CMGlobal.getInstance().mExamExeciseUIData.examelist
							.Update(examItem);
				}
				updateView();
			} else if (Result == -17) {
				int msgID = 0;
				if (nType == 1) {
					msgID = R.string.nopowersurvey;
				} else if (nType == 3) {
					msgID = R.string.nopowerexam;
				}
				DialogUtils.createAlertDialog(getActivity()).setMessage(msgID)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).setCancelable(false).create().show();
			}
			// Called for every result, including success.
			showCallbackMsg(Result);
		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// 返回数据 处理
		if (resultCode == Activity.RESULT_OK) {
			// 提交问卷成功
			if (requestCode == SURVEY_REQUEST) {
				((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK);
				// A submitted survey passes RESULT_OK to the host and closes this page.
				finish();
			} else if (requestCode == EXAM_REQYEST) {// 考试结束返回
				// 1、处理返回结果
				// 2、考试完成刷新考试状态，刷新UI显示
				mback = false;
				// Records the finished attempt locally. The completion count and attempt number go
				// up by one, and the score is set to "-1" so it reads as pending. The remaining
				// time resets to the full duration, the index to 0, and the exam is marked
				// completed. The item is then written to the global exam list, which
				// OnUpdateDataFinish set before the exam button could be used.
				CMGlobal gl = CMGlobal.getInstance();
				CMExamList mExam = new CMExamList();
				mExam = gl.mExamExeciseUIData.examelist;
				int count = examItem.GetUsercompletecount();
				examItem.SetUsercompletecount(count + 1);
				examItem.SetTestscores("-1"); // 当前考试分数置位
				examItem.SetRemainTime(examItem.GetDuration() * 60);
				examItem.SetCurrIndex(0);
				examItem.SetCurrNumber(examItem.GetCurrNumber() + 1);
				examItem.SetIsCompleted(true);
				mExam.Update(examItem);

				// The attempt number was just incremented, so this is true. View-answer permission
				// decides between the button and the line.
				if (examItem.GetCurrNumber() > 0) {
					if (examItem.GetViewAnswer()) {
						button.setVisibility(View.VISIBLE);
						button.setText(getString(R.string.checkexam));
						line.setVisibility(View.GONE);
					} else {
						button.setVisibility(View.GONE);
						line.setVisibility(View.VISIBLE);
					}
				}

				// Renders the local state at once, then fetches the exam again, showing the wait
				// indicator only if the request started.
				mExamList = new CMExamList();
				mExamList.SetListener(this);
				updateView();

				if (mExamList.GetExamById(strId))
					startWait();
			}

		} else if (resultCode == CMExamExerciseFragment.RESULT_DOREFRESH) {
			((BaseActivity) getActivity()).setResult(CMExamExerciseFragment.RESULT_DOREFRESH);
			// Forwards RESULT_DOREFRESH to the host activity and closes this page.
			finish();
		}

		// Runs for any result code after the wrong-question review. It clears the mback set by the
		// menu click and recomputes the wrong badge and menu from the current count.
		if (requestCode == WRONG_REQUEST) {
			mback = false;
			CMExercise exercise = new CMExercise();
			int count = exercise.GetWrongCountExcise(strId);

			if (count == 0) {
				mWrongText.setVisibility(View.GONE);

				setMenu(0);

			} else {
				setMenu(R.menu.menu_execise_wrong);

				mWrongText.setVisibility(View.VISIBLE);
				mWrongText.setText(String.valueOf(count));
			}
		}
	}
}
