/*
 * Runs a paged question screen in five modes set by an integer type: 1 loads exercise questions, 2
 * and 3 load wrong questions, 4 starts an exam with a countdown, and 5 shows exam questions
 * read-only. All modes share one question model. SetData picks the loader, and the model reports
 * back through OnUpdateDataFinish, which attaches the pager adapter, restores the page and starts
 * the timer. Each page is an inner fragment that reads its question from the model in Show and
 * writes the user's input back in Save; the outer fragment calls Save on page changes, on the
 * bottom buttons and on pause. Exam commits report back through OnRequestFinish, and the answer
 * sheet reports back through onFragmentResult.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMExam;
import com.soldenor.mlplayer.business.CMExamFailedList;
import com.soldenor.mlplayer.business.CMExamFailedListItem;
import com.soldenor.mlplayer.business.CMExercise;
import com.soldenor.mlplayer.business.CMExerciseList;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMWrongQuestion;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.business.TOption;
import com.soldenor.mlplayer.business.TQuestionItem;
import com.soldenor.mlplayer.ui.TimerCountdown;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;

/**
 * One instance receives load results, commit results, page changes and answer-sheet results,
 * because it registers itself as the model's listener, the pager's listener and the activity's
 * fragment-result listener.
 */
public class CMExamExerciseFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener, ViewPager.OnPageChangeListener,
		BaseActivity.OnFragmentResultListener {

	/**
	 * Set on the activity before finishing after the no-permission, not-started and ended replies.
	 * It is passed on again when the answer sheet returns it.
	 */
	public static int RESULT_DOREFRESH = 10;
	private MyAdapter mAdapter;
	/**
	 * The three buttons are public because each inner page fragment reads and changes them through
	 * its parent, for example mButDo's tag, text and visibility.
	 */
	public Button mButLast;
	public Button mButDo;
	public Button mButNext;
	private TimerCountdown mTimer;
	private ViewPagerCustom mViewPager;
	/**
	 * Mode 1 to 5. SetData ignores any other value, so a missing "nType" argument (read as -1)
	 * leaves this at 0.
	 */
	public int m_nType;
	/**
	 * Holds either a CMExercise or a CMExam. Option reads, answer writes and the wrong flag all
	 * act on the model's current index, which onPageSelected keeps in step with the pager.
	 */
	public CMWrongQuestion m_pExamExercise;
	/**
	 * Page whose inner fragment is saved when the page changes. It is updated only at the end of
	 * onPageSelected and when data loads, so inside onPageSelected it still names the page being
	 * left.
	 */
	private int mCurCheckPosition = 0; // current position
	/**
	 * When true, onPause skips saving status. It is set after a successful commit and for timed
	 * exams, and onResume clears it.
	 */
	private boolean mCommit = false; // commit click

	/**
	 * Set when the answer sheet is opened. It makes onResume jump to the model's index and makes
	 * onPageSelected skip one save.
	 */
	private boolean mExeciseBack = false;
	/**
	 * Set when the answer sheet returns code 3. From then on, in mode 1, pages 0 to 2 are reset to
	 * answerable as they are selected.
	 */
	private boolean mRedoExecise = false;
	/**
	 * Page to open after a load, taken from the "index" argument. Modes 2 and 3 override it with
	 * 0.
	 */
	private int mIndexCurent = 0;

	/**
	 * Exam time. It is taken from the "time" argument until a load replaces it with the exam's
	 * duration; it is stored on pause while the timer has no base.
	 */
	private int mTime = 0;
	/**
	 * Cleared when a load ends with an unhandled result code. onPause then stores only the exam
	 * time and skips all saving.
	 */
	boolean isSuccess = true;
	/**
	 * Set by the time-up dialog. Cancelling a failed commit then closes the screen, because there
	 * is no time left to keep answering.
	 */
	boolean isFromNotice = false;

	/**
	 * Packs the arguments that onActivityCreated reads back under the same keys. "time" is used
	 * only when nType is 4.
	 */
	public static CMExamExerciseFragment newInstance(int nType, String sID,
			String sTtitle, int nIndex, int time) {
		CMExamExerciseFragment f = new CMExamExerciseFragment();
		Bundle b = new Bundle();
		b.putString("sID", sID);
		b.putInt("nType", nType);
		b.putString("sTitle", sTtitle);
		b.putInt("index", nIndex);
		b.putInt("time", time);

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
		View v = inflater.inflate(R.layout.ui_examwrap, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created before SetData runs, because SetData and the load callback call
		// notifyDataSetChanged on it.
		mAdapter = new MyAdapter(getChildFragmentManager());
		mButLast = (Button) getView().findViewById(R.id.butlast);
		mButDo = (Button) getView().findViewById(R.id.butdo);
		mButNext = (Button) getView().findViewById(R.id.butnext);
		mTimer = (TimerCountdown) getView().findViewById(R.id.time);

		mButLast.setText(R.string.survey_prev);
		mButLast.setVisibility(Button.VISIBLE);

		mButNext.setVisibility(Button.VISIBLE);
		mButNext.setText(R.string.survey_next);

		mButDo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// MyAdapter.getItem returns the one cached page fragment per position, so this is
				// the page on screen, not a new copy.
				CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter
						.getItem(mCurCheckPosition);

				// Only types 4 and 5 have a text field, so the keyboard is hidden only for them.
				if (fg.mItem != null
						&& (fg.mItem.GetType() >= 4 && fg.mItem.GetType() <= 5)
						&& fg.mEdtAnswer != null) {
					CMGlobal.HideIME(getActivity(), fg.mEdtAnswer);
				}
				// Tag 3 is set before Save, so Save treats an empty text answer submitted with
				// this button as checked and wrong. After that the button hides for this question.
				if (m_nType == 1) {
					v.setTag(3);
					mButDo.setVisibility(View.INVISIBLE);
				}
				fg.Save(false);

				if (m_nType == 1) {

					fg.mLstAnswer.setEnabled(false);
					fg.mEdtAnswer.setEnabled(false);
					fg.mItem.SetsChecked(true);

					if (!m_pExamExercise
							.isOptionAnswerRight()) {
						m_pExamExercise.SetWrong(true);
					}

				} else if (m_nType == 2
						&& (Integer) mButDo.getTag() == 4) {
					// Tag 4 means this page's answer was already shown. Another press only flips
					// the wrong flag, and the button then offers the opposite action.
					fg.mLstAnswer.setEnabled(false);
					fg.mEdtAnswer.setEnabled(false);
					if (m_pExamExercise.isWrong()) {

						mButDo.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.bot_but_addwrong, 0, 0);
						mButDo.setText(R.string.addwrong);
						m_pExamExercise.SetWrong(false);

					} else {

						mButDo.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.bot_but_delwrong, 0, 0);
						mButDo.setText(R.string.delwrong);
						m_pExamExercise.SetWrong(true);
					}

				} else if (m_nType == 2) {
					// First press in mode 2. It locks input, sets tag 4 so the next press toggles
					// the wrong flag, and grades the answer.
					fg.mChecked = false;
					fg.mLstAnswer.setEnabled(false);
					fg.mEdtAnswer.setEnabled(false);
					v.setTag(4);
					if (!fg.mItem.GetsChecked()) {
						// Only option types (below 4) are graded here. Text answers get their
						// wrong flag in Save, which ran above.
						if (fg.mItem.GetType() < 4) {
							if (!m_pExamExercise
									.isOptionAnswerRight()) {
								m_pExamExercise
										.SetWrong(true);
							} else {
								m_pExamExercise
										.SetWrong(false);
							}
						}
						// The button offers the action opposite to the result. A wrong answer
						// shows delwrong with the flag set; a right one shows addwrong with the
						// flag cleared.
						if (m_pExamExercise.isWrong()
								&& !fg.mTxtRightanswer.isShown()) {
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.bot_but_delwrong, 0, 0);
							mButDo.setText(R.string.delwrong);
							m_pExamExercise.SetWrong(true);
						} else if (!m_pExamExercise
								.isWrong() && !fg.mTxtRightanswer.isShown()) {
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.bot_but_addwrong, 0, 0);
							mButDo.setText(R.string.addwrong);
							m_pExamExercise
									.SetWrong(false);
						}
					} else {
						// For an item already checked with its answer visible, the same mapping is
						// applied. Here a not-wrong flag is switched to wrong, and the reverse.
						if (!m_pExamExercise.isWrong()
								&& fg.mTxtRightanswer.isShown()) {
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.bot_but_delwrong, 0, 0);
							mButDo.setText(R.string.delwrong);
							m_pExamExercise.SetWrong(true);
						}
						else if (m_pExamExercise
								.isWrong() && fg.mTxtRightanswer.isShown()) {
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.bot_but_addwrong, 0, 0);
							mButDo.setText(R.string.addwrong);
							m_pExamExercise.SetWrong(false);
						}
					}
				}
				// Every mode ends by marking the item checked and showing the right answer,
				// description and judgement.
				m_pExamExercise.SetIsChecked(true);
				fg.ShowRightAnswer();
			}
		});

		mButLast.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter
						.getItem(mCurCheckPosition);
				if (fg.mItem != null
						&& (fg.mItem.GetType() >= 4 && fg.mItem.GetType() <= 5)
						&& fg.mEdtAnswer != null) {
					CMGlobal.HideIME(getActivity(), fg.mEdtAnswer);
				}

				// The pager is moved one page back only when the model is not on its first
				// question; otherwise a toast is shown.
				if (m_pExamExercise.isFirst()) {
					toastShow(R.string.survey_begin);
				} else {
					mViewPager.setCurrentItem(mCurCheckPosition - 1);
				}
			}
		});
		mButNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter
						.getItem(mCurCheckPosition);
				if (fg.mItem != null
						&& (fg.mItem.GetType() >= 4 && fg.mItem.GetType() <= 5)
						&& fg.mEdtAnswer != null) {
					CMGlobal.HideIME(getActivity(), fg.mEdtAnswer);
				}
				// With an answer entered but not yet checked, Next first grades and reveals it
				// instead of moving. Example: choose options on a multiple-choice page, press Next
				// once to see the answer, press again to move on.
				if (fg.mChecked && !fg.mItem.GetQuestionItemChecked()) {
					if (m_nType == 1) {
						fg.Save(false);
						fg.ShowRightAnswer();

						m_pExamExercise.SetIsChecked(true);
						fg.mChecked = false;
						fg.mLstAnswer.setEnabled(false);
						fg.mEdtAnswer.setEnabled(false);
						mButDo.setVisibility(View.INVISIBLE);

						if (!m_pExamExercise
								.isOptionAnswerRight()) {
							m_pExamExercise.SetWrong(true);
						}

					} else if (m_nType == 2) {
						fg.Save(false);
						m_pExamExercise.SetIsChecked(true);
						fg.ShowRightAnswer();

						fg.mChecked = false;

						fg.mLstAnswer.setEnabled(false);
						fg.mEdtAnswer.setEnabled(false);
						mButDo.setVisibility(View.VISIBLE);
						mButDo.setTag(4);

						// Text answers must equal the right answer exactly. An empty field leaves
						// the wrong flag as it was.
						if (fg.mItem.GetType() >= 4
								&& fg.mItem.GetType() <= 5) {
							String str = fg.mEdtAnswer.getText().toString();
							if (str != null && str.length() > 0) {
								if (str.equals(fg.mItem.GetRightAnswer())) {
									m_pExamExercise
											.SetWrong(false);
								} else {
									m_pExamExercise
											.SetWrong(true);
								}
							}
						} else {
							if (!m_pExamExercise
									.isOptionAnswerRight()) {
								m_pExamExercise
										.SetWrong(true);
							}else {
								m_pExamExercise
								.SetWrong(false);
							}
						}
						
						if (m_pExamExercise.isWrong()) {
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.bot_but_delwrong, 0, 0);
							mButDo.setText(R.string.delwrong);
						} else {
							mButDo.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.bot_but_addwrong, 0, 0);
							mButDo.setText(R.string.addwrong);
						}

					}
				} else {
					// The page moves only when the model is not on the last question.
					if (!m_pExamExercise.isLast()) {
						mViewPager.setCurrentItem(mCurCheckPosition + 1);
					}
				}
				// Runs after both branches, so every press on the last question shows the end
				// toast.
				if (m_pExamExercise.isLast())
					toastShow(R.string.survey_end);
			}
		});
		mViewPager = (ViewPagerCustom) getView().findViewById(
				R.id.contentViewPagerExercise);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setCurrentItem(mCurCheckPosition);

		Bundle extras = getArguments();
		if (extras != null) {
			String sID = extras.getString("sID");
			String sTitle = extras.getString("sTitle");
			// A missing type reads as -1, which SetData rejects.
			int nType = extras.getInt("nType", -1);
			mIndexCurent = extras.getInt("index");

			// A timer base of 0 means not started yet. OnUpdateDataFinish sets the real base once
			// the exam duration is known.
			if (nType == 4) {
				mTimer.setBase(0);
				mTime = extras.getInt("time");
			}
			SetData(nType, sID);
			setTitle(sTitle);
		}
		setLeftNaviImg(R.drawable.top_but_back_fg);
		setLeftOnClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In exam mode the back arrow asks for confirmation before leaving; other modes
				// close at once.
				if (m_nType == 4) {
					DialogUtils
							.createAlertDialog(getActivity())
							.setMessage(R.string.exam_exit_msg)
							.setPositiveButton(R.string.exam_exit_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).setNegativeButton(R.string.exam_exit_cancel, null)
							.show();
				} else {
					finish();
				}
			}
		});
	}

	@Override
	public boolean onBackPressed() {
		// Returning true consumes the back press, so the screen stays until the dialog's exit
		// button calls finish.
		if (m_nType == 4) {
			DialogUtils.createAlertDialog(getActivity())
					.setMessage(R.string.exam_exit_msg)
					.setPositiveButton(R.string.exam_exit_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton(R.string.exam_exit_cancel, null).show();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void onDestroyView() {
		// Detaching the adapter lets the pager drop its child page fragments before the view is
		// gone.
		if (mViewPager != null) {
			mViewPager.setAdapter(null);
			mViewPager = null;
		}
		if (m_pExamExercise.IsRunning())
			m_pExamExercise.Cancel(); // 取消正在运行的动作
		mButLast = null;
		mButDo = null;
		mButNext = null;
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// After the answer sheet, re-registers this fragment as the model's listener and moves the
		// pager to the model's current index.
		if (m_pExamExercise != null && mExeciseBack) {
			m_pExamExercise.SetListener(this, this);
			int index = m_pExamExercise.GetCurIndex();
			if (mViewPager != null) {
				mViewPager.setCurrentItem(index);
			}
		}
		if (mCommit) {
			mCommit = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// After a failed load there are no pages to save. Only the exam time is kept, following
		// the rule in the comment below.
		if(isSuccess == false) {
			if(m_nType == 4) {
				// A base of 0 means the countdown was never started: onActivityCreated sets 0 for
				// exams, and it stays 0 when the duration is under 1. In that case mTime, the time
				// handed in until a load gives the duration, is stored instead of the timer value.
				// The timer works in milliseconds (its base is mTime * 1000), so 1,500,000 gives
				// 1500 seconds.
				if(mTimer.getBase() != 0) {
					(CMGlobal.getInstance()).mExamExeciseUIData
							.examduration = (int)(mTimer.getCurrent()/1000);
				} else {
					(CMGlobal.getInstance()).mExamExeciseUIData
							.examduration = mTime;
				}
			}
			return;
		}
		CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter
				.getItem(mCurCheckPosition);
		// Saves the visible page as a backward move, so multiple-choice answers are stored without
		// being marked checked.
		fg.Save(true);
		// Records the current page on the shared exam data. Example: pausing on the fourth
		// question stores examcount 3.
		if (m_nType == 4 || m_nType == 5) {
			(CMGlobal.getInstance()).mExamExeciseUIData
					.examcount = mCurCheckPosition;
			if (m_nType == 4) {
				if(mTimer.getBase() != 0) {
					(CMGlobal.getInstance()).mExamExeciseUIData
							.examduration = (int)(mTimer.getCurrent()/1000);
				} else {
					(CMGlobal.getInstance()).mExamExeciseUIData
							.examduration = mTime;
				}
				// Copies the stored page and remaining seconds onto the exam item, then updates
				// the exam list with that item so both hold the same progress.
				if((CMGlobal.getInstance()).mExamExeciseUIData.examitem != null) {
					(CMGlobal.getInstance()).mExamExeciseUIData.examitem
							.SetCurrIndex(CMGlobal.getInstance()
									.mExamExeciseUIData.examcount);
					(CMGlobal.getInstance()).mExamExeciseUIData.examitem
					.SetRemainTime(CMGlobal.getInstance()
							.mExamExeciseUIData.examduration);
				}
				
				if((CMGlobal.getInstance()).mExamExeciseUIData.examelist!=null)
				((CMGlobal.getInstance()).mExamExeciseUIData.examelist).Update((CMGlobal.getInstance()).mExamExeciseUIData.examitem);
			}
		}

		// Skipped after a commit. For a timed exam whose base is not -1, mCommit is set here, yet
		// this call still reaches SaveStatus; the flag only blocks later pauses until onResume
		// clears it.
		if (!mCommit) {
			if(m_nType == 4 && (mTimer.getBase() != -1)) {
				mCommit = true;
			}
			// In mode 1 an item is graded only when at least one option is checked, so untouched
			// questions keep their state before SaveExerciseStatus.
			if (m_nType == 1) {
				if (!m_pExamExercise.isOptionAnswerRight() && IsChecked()) {
					m_pExamExercise.SetWrong(true);
				}
				if(m_pExamExercise.isOptionAnswerRight() && IsChecked()){
					m_pExamExercise.setRight();
				}
				m_pExamExercise.SaveExerciseStatus();
			} else if (m_nType == 2 || m_nType == 3 ) {
				m_pExamExercise.SaveWrongStatus();
			} else
				m_pExamExercise.SaveStatus();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// After a redo, a selected page in mode 1 is made answerable again. Only positions below 3
		// get their answer panel hidden and list re-enabled here.
		if(m_nType ==1 && mRedoExecise){
			CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter
					.getItem(position);
			fg.bool = false;
			if (position < 3) {
				fg.mLayoutRightanswer.setVisibility(View.GONE);
				fg.mLstAnswer.setEnabled(true);
			}
		}
		// Just after returning from the answer sheet, the jump to another index is not a move away
		// from mCurCheckPosition's answer, so that page is not saved and the flag is cleared.
		if (mExeciseBack && (m_pExamExercise.GetCurIndex() != mCurCheckPosition)) {
			mExeciseBack = false;
		} else {
			CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter
					.getItem(mCurCheckPosition);
			// Moving forward saves with isPrev false, which lets Save mark multiple-choice items
			// as checked. Moving back saves without that.
			if (mCurCheckPosition < position) {
				fg.Save(false);
			} else {
				fg.Save(true);
			}
			
			if (fg.mItem != null) {
				// Grading happens only on forward moves. Mode 1 marks wrong or right only when an
				// option is checked; mode 2 clears the flag only if it is already clear.
				if ((m_nType == 2 || m_nType == 1)
						&& mCurCheckPosition < position) {
					if (m_nType == 2) {
						if (!m_pExamExercise.isWrong()) {
							m_pExamExercise
									.SetWrong(false);
						}
					} else {
						if (!m_pExamExercise
								.isOptionAnswerRight() && IsChecked()) {
							m_pExamExercise
									.SetWrong(true);
						}
						if (m_pExamExercise
								.isOptionAnswerRight() && IsChecked()) {
							m_pExamExercise
							.setRight();
						}
					}
				}
			}
		} 
		// The model's current index must change before onSelected runs, because Show reads option
		// count and options from the current index, not from the page's own index.
		m_pExamExercise.SetCurIndex(position);
		mCurCheckPosition = position;

		if (m_nType == 2)
			m_pExamExercise
					.UpdateWrongTime((int) (System.currentTimeMillis() / 1000));

		if (m_pExamExercise.isLast()) { 
			toastShow(R.string.lastquestion);
		} 

		CMEaxmExerciseInnerFragment fgh = (CMEaxmExerciseInnerFragment) mAdapter
				.getItem(mCurCheckPosition);
		if (fgh != null) {
			fgh.onSelected();
		}
	}

	/**
	 * Keeps its own list of page fragments so the outer code can reach any page by position
	 * through getItem.
	 */
	private class MyAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		private Fragment newItem(int position) {
			Fragment fg = CMExamExerciseFragment.CMEaxmExerciseInnerFragment
					.newInstance(CMExamExerciseFragment.this, position);
			return fg;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f;
			// Returns the cached fragment when one exists. Otherwise the list is padded with nulls
			// up to the position and a new page is stored. Example: position 3 on an empty list
			// adds four nulls, then fills index 3.
			if (mFragments.size() > position) {
				f = mFragments.get(position);
				if (f != null)
					return f;
			}
			while (mFragments.size() <= position)
				mFragments.add(null);
			f = newItem(position);
			mFragments.set(position, f);
			return f;
		}

		@Override
		public int getCount() {

			// No model yet means zero pages, so the pager shows nothing until SetData assigns one.
			return (m_pExamExercise == null) ? 0 : m_pExamExercise.size();

		}
	}

	/**
	 * Buttons stay disabled until questions exist. Modes 1, 4 and 5 re-enable them in
	 * OnUpdateDataFinish, and modes 2 and 3 re-enable them below.
	 */
	void SetData(int nType, String sID) {
		if (nType < 1 || nType > 5)
			return;
		m_nType = nType;
		mButLast.setEnabled(false);
		mButDo.setEnabled(false);
		mButNext.setEnabled(false);
		switch (m_nType) { 
		case 1:
			startWait();
			CMExercise pExer = new CMExercise();
			pExer.SetListener(this, this);
			pExer.GetExerciseQuestion(sID);
			m_pExamExercise = pExer;
			mAdapter.notifyDataSetChanged();

			setMenu(R.menu.menu_sheet);
			setMenuOnClick(new Toolbar.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The answer sheet gets the same model through CMGlobal. mExeciseBack makes
					// onResume follow any index it sets.
					mExeciseBack = true;
					String strId = getArguments().getString("sID");

					CMGlobal.setCMWrongQuestion(m_pExamExercise);
					CMAnswerSheetFragment fragment = CMAnswerSheetFragment
							.newInstance(
									1,
									strId,
									0);
					((BaseActivity) getActivity())
							.startDialogFragmentForResult(fragment, 1, CMExamExerciseFragment.this);
					return true;
				}
			});
			break;
		case 2:
		case 3:
			setMenu(0);

			// Wrong questions are wired up straight after the request, with no wait dialog. The
			// adapter, page 0 and buttons are set here, and OnUpdateDataFinish sets the adapter
			// and index again when the result arrives.
			CMExercise pWrong = new CMExercise();
			pWrong.SetListener(this, this);
			pWrong.GetWrongQuestion(sID);

			m_pExamExercise = pWrong;
			mViewPager.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			

			m_pExamExercise.SetCurIndex(0); 
			mCurCheckPosition = m_pExamExercise.GetCurIndex();
			if (mViewPager != null) {
				mViewPager.setCurrentItem(mCurCheckPosition);
			}

			// setCurrentItem does not report the page the pager is already on, so page 0 is
			// announced by hand. This is what makes it load its question.
			if (mCurCheckPosition == 0)
				onPageSelected(mCurCheckPosition);

			if (mButLast != null)
				mButLast.setEnabled(true);
			if (mButDo != null)
				mButDo.setEnabled(true);
			if (mButNext != null)
				mButNext.setEnabled(true);
			break;
		case 4:
		case 5:
			startWait();

			CMExam pExam = new CMExam();
			pExam.SetListener(this, this);
			// Mode 4 starts an exam; its commit menu is added only after a successful load. Mode 5
			// clears the menu because viewing is read-only.
			if (m_nType == 4)
				pExam.StartExam(sID);
			else {
				setMenu(0);
				pExam.ViewExamQuestion(sID); 
			}

			m_pExamExercise = pExam;
			mAdapter.notifyDataSetChanged();

			setMenuOnClick(new Toolbar.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					mExeciseBack = true;
					CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter
					.getItem(mCurCheckPosition);
					// Saves the visible page before the sheet reads the model.
					fg.Save(true);
					new TExamListItem();
					// Passes the model's duration scaled by 60, minus the timer's current value in
					// seconds. Example: duration 30 and current 1,200,000 gives 1800 - 1200 = 600.
					int time = (CMGlobal.getInstance()).mExamExeciseUIData
							.examitem.GetDuration() * 60
							- (int) (mTimer.getCurrent()/1000);
					String strId = getArguments().getString("sID");

					CMGlobal.setCMWrongQuestion(m_pExamExercise);

					CMAnswerSheetFragment fragment = CMAnswerSheetFragment
							.newInstance(2, strId, time);
					((BaseActivity) getActivity())
							.startDialogFragmentForResult(fragment, 2,
									CMExamExerciseFragment.this);
					return true;
				}
			});
			break;
		}
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// The callback can arrive after the view is destroyed; then nothing is touched.
		if (null == getView())
			return;

		cancelWait();
		if (Result == 0) {
			if (m_nType == 4)
				setMenu(R.menu.menu_commit_exam);
			mAdapter.notifyDataSetChanged();
			mViewPager.setAdapter(mAdapter);
			// An empty question set shows a toast and closes the screen.
			if (mAdapter.getCount() == 0) { 
				toastShow(R.string.no_question);
				finish();
				return;
			}

			// Resumes at the page passed in. Wrong-question modes always restart at 0, and the
			// model is kept in step with that.
			mCurCheckPosition = mIndexCurent;
			if (m_nType == 2 || m_nType == 3) {
				mCurCheckPosition = 0;
				m_pExamExercise.SetCurIndex(0);
			}
			if (mViewPager != null) {
				mViewPager.setCurrentItem(mCurCheckPosition);
			}

			if (m_nType == 4) {
				// A duration below 1 hides the timer and goes straight to the time-up dialog.
				// Otherwise the countdown runs from duration × 1000 and opens the same dialog when
				// it reaches zero.
				mTime = ((CMExam) m_pExamExercise)
						.GetDuration(); 
				if(mTime < 1) {
					mTimer.setVisibility(View.GONE);
					if (mTime <= 0) {
						noticeForUser();
					}
				} else {
					mTimer.setBase(mTime*1000);
					mTimer.setVisibility(View.VISIBLE);
					mTimer.setOnTickDownListener(new TimerCountdown.OnTickDownListener() {
						@Override
						public void onTickDown(TimerCountdown timer) {
							noticeForUser();
						}
					});
					mTimer.start();
				}
			}
			// Page 0 is announced by hand for the same reason as in SetData.
			if (mCurCheckPosition == 0)
				onPageSelected(mCurCheckPosition);

			if (mButLast != null)
				mButLast.setEnabled(true);
			if (mButDo != null)
				mButDo.setEnabled(true);
			if (mButNext != null)
				mButNext.setEnabled(true);

			// 获取积分
			if (m_nType == 1) {
				CMMyInfo.GetInstance().SetListener(null, null);
				CMMyInfo.GetInstance().UpdateData();
			}
		} else if (Result == 4) {
			// Result 4 shows a no-questions message that cannot be cancelled; its OK button closes
			// the screen.
			DialogUtils.createAlertDialog(getActivity())
					.setMessage(R.string.no_question_info)
					.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.setCancelable(false)
					.create().show();
		}else if (Result == -30) {
			// These replies store a message in toastStr. The dialog below shows it and finishes
			// with RESULT_DOREFRESH; -17 also sets that result right away.
			toastStr = getString(R.string.exam_not_start);
		} else if (Result == -31) {
			toastStr = getString(R.string.exam_end);
		} else if (Result == -17) {
			((BaseActivity) getActivity()).setResult(RESULT_DOREFRESH);
			toastStr = getString(R.string.nopowerexam);
		} else if (Result == -38) {
			DialogUtils
			.createAlertDialog(getActivity()).setMessage(R.string.exam_disable_view).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setCancelable(false).create().show();
			// The -38 dialog is built here, so toastStr is cleared to stop a second dialog below.
			toastStr = null;
		} else {
			// Any other code marks the load as failed. onPause then saves nothing but the exam
			// time.
			isSuccess = false;
			mAdapter.notifyDataSetChanged();
		}	
		if (toastStr != null) {
			 DialogUtils
			 .createAlertDialog(getActivity())
			 .setMessage(toastStr)
			 .setPositiveButton(R.string.OK,
					 new DialogInterface.OnClickListener() {
				 @Override
				 public void onClick(
						 DialogInterface dialog,
						 int which) {
					 ( (BaseActivity)getActivity()).setResult(RESULT_DOREFRESH);
					 finish();
				 }
			 })
			 .setCancelable(false).create().show();
		}
		// Cleared after every call so a later result does not show an old message. showCallbackMsg
		// then gets every result code, including 0.
		toastStr = null;
		showCallbackMsg(Result);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnRequestFinish(int Result) {
		if (null == getView())
			return;

		cancelWait();
		mAdapter.notifyDataSetChanged();

		TExamListItem examitem = (CMGlobal.getInstance()).mExamExeciseUIData
				.examitem;

		CMExamFailedListItem failedListItem = new CMExamFailedListItem();
		failedListItem.SetID(examitem.GetID());
		failedListItem.SetTitle(examitem.GetTitle());
		failedListItem.SetCommitTime(WebImageCache.createTimestamp(""));

		// On success the exam is removed from the failed list and -1 is handed back as the
		// fragment result. mCommit is set so onPause does not save status again.
		if (Result == 0) { // 成功
			toastShow(R.string.commitexamsuccess);
			CMExamFailedList.GetInstance().RemoveItem(failedListItem);
			((BaseActivity)getActivity()).setFragmentResult(-1);
			finish();
			mCommit = true;
		} else { 
			// A no-permission reply ends the screen with RESULT_DOREFRESH and is not added to the
			// failed list.
			if (Result == -17) {
				DialogUtils.createAlertDialog(getActivity())
						.setMessage(R.string.nopowerexam)
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								( (BaseActivity)getActivity()).setResult(RESULT_DOREFRESH);
								finish();
							}
						}).setCancelable(false).create().show();
				return;
			}
			// Any other failure is recorded, then the user can retry the commit or cancel.
			// Retrying shows a wait dialog whose cancel stops a running request and closes the
			// screen.
			CMExamFailedList.GetInstance().AddExamFailed(failedListItem);

			DialogUtils
					.createAlertDialog(getActivity())
					.setMessage(R.string.exam_commit_fail)
					.setPositiveButton(R.string.commitexamagain,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									m_pExamExercise.Commit();
									startWait(getString(R.string.committing),
											new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(
														DialogInterface dialog) {
													if (m_pExamExercise
															.IsRunning()) {
														m_pExamExercise
																.Cancel();
													}
													finish();
												}
											});

								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if(isFromNotice) {
										finish();
									}
								}
							}).create().show();
		}
	}
	
	/**
	 * Called when exam time runs out. It saves the visible page and offers only a commit button,
	 * and the dialog cannot be dismissed.
	 */
	private void noticeForUser() {
		CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter
		.getItem(mCurCheckPosition);
		fg.Save(true);
		isFromNotice = true;
		DialogUtils.createAlertDialog(getActivity())
		.setMessage(R.string.overcommitexam)
		.setPositiveButton(R.string.sheetcommitexam,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_pExamExercise.Commit();
						startWait(getString(R.string.committing),
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialog) {
										if (m_pExamExercise
												.IsRunning()) {
											m_pExamExercise
													.Cancel();
										}
										finish();
									}
								});
					}
				}).setCancelable(false).create().show();
	}

	/**
	 * Asks for confirmation before committing. Cancelling the wait dialog stops a running request
	 * but, unlike the time-up path, keeps the screen open.
	 */
	void Commit() {
		DialogUtils.createAlertDialog(getActivity())
				.setMessage(R.string.comfirmcommitexam)
				.setPositiveButton(R.string.commitexam1, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_pExamExercise.Commit();
						startWait(getString(R.string.committing),
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialog) {
										if (m_pExamExercise != null
												&& m_pExamExercise
														.IsRunning()) { // 取消正在运行的动作
											m_pExamExercise.Cancel();
										}
									}
								});
					}
				}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Returns true as soon as any option of the model's current item has its check set. A question
	 * with no options, such as a text answer, gives false.
	 */
	boolean IsChecked() {
		TOption item = new TOption();
		for (int i = 0; i < m_pExamExercise.GetItemOptionCount(); ++i) {
			if (m_pExamExercise.GetItemOption(i, item)
					&& (item.GetCheck() == true))
				return true;
		}
		return false;
	}

	/**
	 * One pager page. It shows the question at its "index" argument and reaches the outer
	 * fragment's model, mode and buttons through mParent.
	 */
	public static class CMEaxmExerciseInnerFragment extends PageFragment {
		private TextView mAnswerjudge;
		private LinearLayout mLayoutRightanswer;
		private MyListAdapter mLstAdapter;
		private ListView mLstAnswer;
		private TextView mTxtDetail;
		private TextView mTxtQuestion;
		private TextView mTxtRightanswer;
		private boolean bool=false;
		LinearLayout srollview;

		/**
		 * Only shown in the length counter under the text field; nothing here stops longer input.
		 */
		public static final int MAX_LENGTH = 500;
		LinearLayout layoutEdit = null;
		TextView textEidtLength = null;

		/**
		 * Used by the text question types 4 and 5. The outer fragment also enables and disables it
		 * directly.
		 */
		EditText mEdtAnswer = null;

		/**
		 * Replaced with a fresh item each time Show runs. Save returns early while it is still
		 * null.
		 */
		TQuestionItem mItem = null;

		private int mIndex = 0;

		/**
		 * True when the page holds an answer not yet graded. It makes the outer Next button grade
		 * the page before moving.
		 */
		private boolean mChecked = false;
		private boolean mNeed = false;

		/**
		 * Question type labels, indexed by type minus one.
		 */
		private String[] types = null;

		public CMEaxmExerciseInnerFragment() {
		}

		@SuppressLint("all")
		public CMEaxmExerciseInnerFragment(BaseFragment parent) {
			super(parent);
		}

		public static CMEaxmExerciseInnerFragment newInstance(
				BaseFragment parent, int index) {
			CMEaxmExerciseInnerFragment f = new CMEaxmExerciseInnerFragment(
					parent);
			Bundle bd = new Bundle();
			bd.putInt("index", index);
			f.setArguments(bd);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle bd = getArguments();
			if (bd != null)
				mIndex = bd.getInt("index");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.ui_survey, container, false);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			types = getResources().getStringArray(R.array.qa_type_list);

			srollview = (LinearLayout) getView().findViewById(
					R.id.scrollView);
			mLstAnswer = (ListView) getView().findViewById(R.id.list);
			mLstAdapter = new MyListAdapter(getActivity());
			mLstAnswer.setAdapter(mLstAdapter);
			
			mTxtQuestion = (TextView) getView().findViewById(R.id.txtquestion);

			layoutEdit = (LinearLayout) getView()
					.findViewById(R.id.layoutEdit);
			textEidtLength = (TextView) getView().findViewById(R.id.edittext);
			// The counter shows the current length against MAX_LENGTH and is updated after every
			// edit.
			textEidtLength.setText(Html.fromHtml(getString(
					R.string.content_continue, 0, MAX_LENGTH)));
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

			mTxtRightanswer = (TextView) getView().findViewById(
					R.id.rightanswer);
			mLayoutRightanswer = (LinearLayout) getView().findViewById(R.id.layoutRight);
			mAnswerjudge = (TextView) getView().findViewById(R.id.answerjudge);
			mTxtDetail = (TextView) getView().findViewById(R.id.txtdetail);
		}

		/**
		 * Views exist only after onActivityCreated, which creates mLstAdapter, so Show is skipped
		 * for pages not yet built.
		 */
		@Override
		protected void onSelected() {
			mNeed = true;
			if (mLstAdapter != null)
				Show();
		}
		
		/**
		 * Types 1 to 5 get a right or wrong label; selected state marks wrong. Mode 5 uses the
		 * stored wrong flag and hides the label for text types. Other modes compare text answers,
		 * or ask the model whether the chosen options are right.
		 */
		void ShowRightAnswer() {
			if(mItem.GetType()<6) {
				mAnswerjudge.setVisibility(View.VISIBLE);
				if(((CMExamExerciseFragment) mParent).m_nType == 5) {
					if(mItem.GetsWrong()) {
						mAnswerjudge.setSelected(true);
						mAnswerjudge.setText(getResources().getString(R.string.exam_wrong));
					}  else {
						mAnswerjudge.setSelected(false);
						mAnswerjudge.setText(getResources().getString(R.string.exam_right));
					}
					if(mItem.GetType() == 4 || mItem.GetType() == 5) {
						mAnswerjudge.setVisibility(View.GONE);
					}
				} else if(mItem.GetType() == 5 ||mItem.GetType() == 4) {
					// mItem is refilled from the current index before comparing, so the stored
					// answer is compared with the right one.
					int currIndex = ((CMExamExerciseFragment) mParent).m_pExamExercise.GetCurIndex();
					((CMExamExerciseFragment) mParent).m_pExamExercise.GetQuestionItem(currIndex,mItem);
					if(mItem.GetRightAnswer().equals(mItem.GetAnswer())) {
						mAnswerjudge.setSelected(false);
						mAnswerjudge.setText(getResources().getString(R.string.exam_right));
					} else {
						mAnswerjudge.setSelected(true);
						mAnswerjudge.setText(getResources().getString(R.string.exam_wrong));
					}
				} else {
					if(((CMExamExerciseFragment) mParent).m_pExamExercise.isOptionAnswerRight()) {
						mAnswerjudge.setSelected(false);
						mAnswerjudge.setText(getResources().getString(R.string.exam_right));
					} else {
						mAnswerjudge.setSelected(true);
						mAnswerjudge.setText(getResources().getString(R.string.exam_wrong));
					}
				}
			}  else {
				mAnswerjudge.setText("");
				mAnswerjudge.setVisibility(View.GONE);
			}
			
			SpannableStringBuilder style= new SpannableStringBuilder(getActivity().getString(R.string.rightanswer)+((CMExamExerciseFragment) mParent).m_pExamExercise.GetRightAnswer()); 
			// Colours from offset 5 for the length of the right answer, so the colour covers the
			// answer text after the label.
			style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.state_right)),5 ,5+((CMExamExerciseFragment) mParent).m_pExamExercise.GetRightAnswer().length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			mTxtRightanswer.setText(style); 
			mLayoutRightanswer.setVisibility(View.VISIBLE);
			
			String sDes = mItem.GetDescription();
			// An empty description is replaced by the justempty string, so the panel never shows a
			// bare label.
			if (sDes == null || sDes.length() == 0)
				sDes = getString(R.string.justempty);
			SpannableString detail = new SpannableString(getString(R.string.question_description) + sDes);
			// Bolds and darkens the first five characters, covering the description label.
			detail.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			detail.setSpan(new ForegroundColorSpan(
					getResources().getColor(R.color.text_dark)), 0, 5,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTxtDetail.setText(detail);
			bool = true;
			mLstAdapter.notifyDataSetChanged();
			
		}
		
		void gone(){
			CMGlobal.HideIME(getActivity(), mEdtAnswer);
		}
		

		void Show() {
			
		
			// Resets input for the page: focus, enabled text field, not-yet-answered flag and
			// hidden judgement.
			mEdtAnswer.requestFocus();
			
			mChecked = false;
			mEdtAnswer.setEnabled(true);
		
			
			mAnswerjudge.setVisibility(View.GONE);

			if (((CMExamExerciseFragment) mParent).mButNext != null)
				((CMExamExerciseFragment) mParent).mButNext
						.setText(R.string.survey_next);

			// A new item is filled for this page's index every time, so answers saved while away
			// are shown again.
			mItem = new TQuestionItem();
			
			((CMExamExerciseFragment) mParent).m_pExamExercise.GetQuestionItem(
					mIndex, mItem);// 获取当前题目的选项
			
			
			// The watcher is detached while the field is filled in below. Otherwise a restored
			// answer would set mChecked as if the user had typed it.
			mEdtAnswer.removeTextChangedListener(watcher);
			if (((CMExamExerciseFragment) mParent).m_nType == 4
					|| ((CMExamExerciseFragment) mParent).m_nType == 5
					|| ((CMExamExerciseFragment) mParent).mButDo == null) {
				if (((CMExamExerciseFragment) mParent).mButDo != null)
					((CMExamExerciseFragment) mParent).mButDo
							.setVisibility(View.INVISIBLE);
			} else {
				((CMExamExerciseFragment) mParent).mButDo
						.setVisibility(View.VISIBLE);
				// button tag: 1 shows the answer, 2 toggles the wrong-question list
				if (((CMExamExerciseFragment) mParent).m_nType == 1
						|| ((CMExamExerciseFragment) mParent).m_nType == 2) {
					((CMExamExerciseFragment) mParent).mButDo
							.setTag(1);
					((CMExamExerciseFragment) mParent).mButDo
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.bot_but_seeanswer_fg, 0, 0);
					if(((CMExamExerciseFragment) mParent).m_nType == 1)
						((CMExamExerciseFragment) mParent).mButDo
							.setText(R.string.seeanswer);
				} else {
					((CMExamExerciseFragment) mParent).mButDo
							.setTag(2);
					if (((CMExamExerciseFragment) mParent).m_pExamExercise
							.isWrong()) {
						((CMExamExerciseFragment) mParent).mButDo
								.setCompoundDrawablesWithIntrinsicBounds(0,
										R.drawable.bot_but_delwrong, 0, 0);
						((CMExamExerciseFragment) mParent).mButDo
								.setText(R.string.delwrong);
					} else {
						((CMExamExerciseFragment) mParent).mButDo
								.setCompoundDrawablesWithIntrinsicBounds(0,
										R.drawable.bot_but_addwrong, 0, 0);
						((CMExamExerciseFragment) mParent).mButDo
								.setText(R.string.addwrong);
					}
				}
			}
			
			SpannableString cateString = new SpannableString(
					"[" + types[mItem.GetType() - 1] + "]");
			cateString.setSpan(
					new ForegroundColorSpan(getResources().getColor(
							R.color.theme_normal)),
					0,
					cateString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mTxtQuestion.setText("");
			mTxtQuestion.append(cateString);
			mTxtQuestion.append("   "+mItem.GetQuestion());

			// Text types hide the option list and show the field. Modes 3 and 5 fill it from
			// GetMyAnswer, modes 1 and 4 from GetAnswer, and a mode 1 item already checked is
			// shown graded and locked.
			if (mItem.GetType() == 4 || mItem.GetType() == 5) {
				mLstAdapter.clear();
				mLstAnswer.clearChoices();
				mLstAnswer.setVisibility(View.GONE);
				layoutEdit.setVisibility(View.VISIBLE);
				srollview.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
				if (((CMExamExerciseFragment) mParent).m_nType == 3
						|| ((CMExamExerciseFragment) mParent).m_nType == 5) {
					mEdtAnswer.setText(mItem.GetMyAnswer());
				} else if (((CMExamExerciseFragment) mParent).m_nType == 4) {
					mEdtAnswer.setText(mItem.GetAnswer());
					
				} else {
					if (((CMExamExerciseFragment) mParent).m_nType == 2) {
						((CMExamExerciseFragment) mParent).mButDo
								.setVisibility(View.VISIBLE);
					}
					if (((CMExamExerciseFragment) mParent).m_nType == 1) {
						mEdtAnswer.setText(mItem.GetAnswer());
						if (mItem.GetQuestionItemChecked()) {
							ShowRightAnswer();
							mEdtAnswer.setEnabled(false);
							((CMExamExerciseFragment) mParent).mButDo
							.setVisibility(View.INVISIBLE);
						}
					}
				}
				mEdtAnswer.addTextChangedListener(watcher);
			} else {
				mLstAdapter.clear();
				// Option types rebuild the list from scratch. Items already checked in modes 1 and
				// 2 show their answer and become read-only.
				mLstAdapter.setEnable(true);
				mLstAnswer.clearChoices();
				layoutEdit.setVisibility(View.GONE);
				mLstAnswer.setVisibility(View.VISIBLE);
				if (((CMExamExerciseFragment) mParent).m_nType == 1
						|| ((CMExamExerciseFragment) mParent).m_nType == 2) {
					if (mItem.GetQuestionItemChecked()) {
						ShowRightAnswer();
						mLstAdapter.setEnable(false);
						if (((CMExamExerciseFragment) mParent).m_nType == 1) {
							((CMExamExerciseFragment) mParent).mButDo
									.setVisibility(View.INVISIBLE);
						}
					}
				}
				// Type 2 allows several choices; every other option type allows one.
				if (mItem.GetType() == 2)
					mLstAnswer.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				else
					mLstAnswer.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				// The option count and options come from the model's current index. This is why
				// onPageSelected moves that index before calling onSelected.
				int nOptionCount = ((CMExamExerciseFragment) mParent).m_pExamExercise
						.GetItemOptionCount();
				for (int i = 0; i < nOptionCount; ++i) {
					TOption option = new TOption();
					((CMExamExerciseFragment) mParent).m_pExamExercise
							.GetItemOption(i, option);// 获取上次答案的选项
					mLstAdapter.add(option.GetText());
					// Modes 3 and 5 tick the user's recorded answer; mode 3 also writes it back to
					// the model. Mode 4 ticks in-progress choices, and modes 1 and 2 also set
					// mChecked for them.
					if (((CMExamExerciseFragment) mParent).m_nType == 3
							|| ((CMExamExerciseFragment) mParent).m_nType == 5) {
						if (option.GetMyAnswer()) {
							mLstAnswer.setItemChecked(i, true);
							if(((CMExamExerciseFragment) mParent).m_nType !=5)
								((CMExamExerciseFragment) mParent).m_pExamExercise
									.SetAnswer(i, true);
						}
					} else if (((CMExamExerciseFragment) mParent).m_nType == 4) {
						if (option.GetCheck()) {
							mLstAnswer.setItemChecked(i, true);// 设置选项
						}
					} else {
						if (option.GetCheck()) {
							mChecked = true;
							mLstAnswer.setItemChecked(i, true);
						}
					}
				}
			}
			// Modes 3 and 5 are read-only and always show the right answer.
			if (((CMExamExerciseFragment) mParent).m_nType == 3 ||((CMExamExerciseFragment) mParent).m_nType == 5) {
				mLstAdapter.setEnable(false);
				mEdtAnswer.setEnabled(false);
				mEdtAnswer.setFocusable(false);
				
				ShowRightAnswer();
			}else if(((CMExamExerciseFragment) mParent).m_nType == 1 ||((CMExamExerciseFragment) mParent).m_nType == 2) {
				// In modes 1 and 2 a tap on a single-choice option, while mButDo still has tag 1,
				// presses mButDo at once, so the answer is graded and shown without another tap.
				if(mItem.GetType()==1 || mItem.GetType()==3) {
					mLstAnswer.setItemsCanFocus(false);
					mLstAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							if((Integer) ((CMExamExerciseFragment) mParent).mButDo
											.getTag() == 1) { 
								((CMExamExerciseFragment) mParent).m_pExamExercise.SetExerciseAnswer(true);
								((CMExamExerciseFragment) mParent).mButDo.performClick();
								mLstAnswer.setEnabled(false);
							}
						}
					});
				} else if(mItem.GetType()==2) {
					// A multiple-choice tap only marks the page answered; grading waits for a
					// button.
					mLstAnswer.setItemsCanFocus(true);
					mLstAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							mChecked = true;
						}
					});
				} else {
					mLstAnswer.setOnItemClickListener(null);
				}
			}else if (((CMExamExerciseFragment) mParent).m_nType == 4 && (mItem.GetType() == 1 || mItem.GetType() ==3)) {
				// In an exam a single-choice tap presses Next. Since mChecked stays false in mode
				// 4, Next moves straight to the following question.
				mLstAnswer.setItemsCanFocus(false);
				mLstAnswer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						((CMExamExerciseFragment) mParent).mButNext.performClick();
						bool = false;
					}
				});
			} else {
				mLstAnswer.setOnItemClickListener(null);
			}
			// In mode 2 the button shows seeanswer until the answer panel is visible; after that
			// it offers the wrong-list action that fits the flag.
			if (((CMExamExerciseFragment) mParent).m_nType == 2) {
				((CMExamExerciseFragment) mParent).mButDo
						.setVisibility(View.VISIBLE);
				if (((CMExamExerciseFragment) mParent).m_nType == 2
						&& !mTxtRightanswer.isShown()) {
					((CMExamExerciseFragment) mParent).
					mButDo.setText(R.string.seeanswer);
				}else if (((CMExamExerciseFragment) mParent).m_nType == 2
						&& ((CMExamExerciseFragment) mParent).
						m_pExamExercise.isWrong()) {
					((CMExamExerciseFragment) mParent).
					mButDo.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.bot_but_delwrong, 0, 0);
					((CMExamExerciseFragment) mParent).
					mButDo.setText(R.string.delwrong);
				}else if (((CMExamExerciseFragment) mParent).m_nType == 2
						&& !((CMExamExerciseFragment) mParent).
						m_pExamExercise.isWrong()) {
					((CMExamExerciseFragment) mParent).mButDo
							.setCompoundDrawablesWithIntrinsicBounds(0,
									R.drawable.bot_but_addwrong, 0, 0);
					((CMExamExerciseFragment) mParent).mButDo
							.setText(R.string.addwrong);
					((CMExamExerciseFragment) mParent).m_pExamExercise.SetWrong(false);
				}
			}
			mLstAdapter.notifyDataSetChanged();
		}


		/**
		 * Copies the page's input into the model at its current index. isPrev true stores
		 * multiple-choice answers without marking the item checked. Mode 5 never writes.
		 */
		void Save(boolean isPrev) {
			if (mItem == null || ((CMExamExerciseFragment) mParent).m_nType == 5)
				return;
			switch (mItem.GetType()) {
			case 1:
			case 3:
				// getCheckedItemPosition gives -1 when nothing is chosen, so an unanswered single
				// choice stores nothing.
				int pos = mLstAnswer.getCheckedItemPosition();
				if (pos >= 0)
					((CMExamExerciseFragment) mParent).m_pExamExercise
							.SetAnswer(pos, true);
				break;
			case 2: {
				// In mode 2 an item not flagged wrong is first marked right. Then every option is
				// set on or off to match the list.
				if (((CMExamExerciseFragment) mParent).m_nType ==2 ) {
					if(!((CMExamExerciseFragment) mParent).m_pExamExercise
							.isWrong()){
						((CMExamExerciseFragment) mParent).m_pExamExercise
						.setRight();
						((CMExamExerciseFragment) mParent).m_pExamExercise.SetWrong(false);
					}
					
						SparseBooleanArray array = mLstAnswer
								.getCheckedItemPositions();
						if (array != null) {
							int nCount = ((CMExamExerciseFragment) mParent).m_pExamExercise
									.GetItemOptionCount();
							for (int i = 0; i < nCount; ++i) {
								if (array.get(i)) {
									((CMExamExerciseFragment) mParent).m_pExamExercise
											.SetAnswer(i, true);
									if(!isPrev)
										((CMExamExerciseFragment) mParent).m_pExamExercise
										.SetIsChecked(true);
								} else {
									((CMExamExerciseFragment) mParent).m_pExamExercise
											.SetAnswer(i, false);

								}

							}
						}
					
				}else {
					SparseBooleanArray array = mLstAnswer
							.getCheckedItemPositions();
					int nCount = ((CMExamExerciseFragment) mParent).m_pExamExercise
							.GetItemOptionCount();
					for (int i = 0; i < nCount; ++i) {
						if (array.get(i)) {
							((CMExamExerciseFragment) mParent).m_pExamExercise
									.SetAnswer(i, true);
							if(!isPrev)
								((CMExamExerciseFragment) mParent).m_pExamExercise
								.SetIsChecked(true);
						} else {
							((CMExamExerciseFragment) mParent).m_pExamExercise
									.SetAnswer(i, false);
						}
					}
				}
				break;
			}
			case 4:
			case 5:
		
				// Text answers. Mode 1 stores the text, then marks it right on an exact match. It
				// marks non-empty text that does not match as checked and wrong, and empty text
				// the same way only when mButDo has tag 3.
				String str = mEdtAnswer.getText().toString();
				if (( (CMExamExerciseFragment) mParent).m_nType == 1) {
					if (str != null && str.length() > 0)
						((CMExamExerciseFragment) mParent).m_pExamExercise
								.SetAnswer(str);
					else
						((CMExamExerciseFragment) mParent).m_pExamExercise
								.SetAnswer("");
					if(str == null || (str != null && str.length() == 0)) {
						if((Integer) ((CMExamExerciseFragment) mParent).mButDo
									.getTag() == 3) {
							((CMExamExerciseFragment) mParent).m_pExamExercise
							.SetIsChecked(true);
							((CMExamExerciseFragment) mParent).m_pExamExercise
									.SetWrong(true);
						}
					} else if (((CMExamExerciseFragment) mParent).m_pExamExercise
							.GetRightAnswer().equals(str)){
						((CMExamExerciseFragment) mParent).m_pExamExercise
						.setRight();
					}else {
						if (str != null && str.length() > 0) {
							((CMExamExerciseFragment) mParent).m_pExamExercise
							.SetIsChecked(true);
							((CMExamExerciseFragment) mParent).m_pExamExercise
									.SetWrong(true);
						}
					}
					
				}else if (((CMExamExerciseFragment) mParent).m_nType == 2) {
					
					// In mode 2 text is stored and graded only when the item is already flagged
					// wrong and the field is not empty. The comparison uses the trimmed text.
					if (!((CMExamExerciseFragment) mParent).m_pExamExercise
							.isWrong()) {
						((CMExamExerciseFragment) mParent).m_pExamExercise
								.SetWrong(false);
					}else {
						if (str != null && str.length() != 0) {
							if (str != null && str.length() > 0)
								((CMExamExerciseFragment) mParent).m_pExamExercise
										.SetAnswer(str);
							else
								((CMExamExerciseFragment) mParent).m_pExamExercise
										.SetAnswer("");
							if(((CMExamExerciseFragment) mParent).m_pExamExercise
									.GetRightAnswer().equals(mEdtAnswer.getText().toString().trim())) {
								((CMExamExerciseFragment) mParent).m_pExamExercise
								.setRight();
								((CMExamExerciseFragment) mParent).m_pExamExercise.SetWrong(false);
							}else {
								((CMExamExerciseFragment) mParent).m_pExamExercise.SetWrong(true);
							}
						}
					}
						
					
				} else {
					// Other modes store the text or an empty string without grading.
					if (str != null && str.length() > 0)
						((CMExamExerciseFragment) mParent).m_pExamExercise
								.SetAnswer(str);
					else
						((CMExamExerciseFragment) mParent).m_pExamExercise
								.SetAnswer("");
				}
			// The text-type cases run into case 6, which only breaks, so nothing else happens for
			// them.
			case 6:
				break;
			}
		}

		/**
		 * Holds the option texts for the page. It picks the row layout from the page's question
		 * type and can turn every row off at once.
		 */
		private class MyListAdapter extends BaseAdapter {
			private boolean mEnable = true;
			private LayoutInflater mInflater = null;
			private ArrayList<String> mLstData = new ArrayList<String>();

			public MyListAdapter(Context context) {
				mInflater = LayoutInflater.from(context);
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				CheckBox v;
				if( mItem.GetType() ==  2)
				{
					// A recycled row is reused only if its id matches the layout this type needs.
					// Switching between single and multiple choice therefore inflates fresh rows.
					if(convertView ==  null || convertView.getId() != R.id.lstitem_multiple)
						convertView = mInflater.inflate(R.layout.li_multiple_choice, parent, false);
					v = (CheckBox) convertView.findViewById(R.id.lstitem_multiple );		
				} else {
					if(convertView ==  null  || convertView.getId() != R.id.lstitem_single)
						convertView = mInflater.inflate(R.layout.li_single_choice, parent, false);
					v = (CheckBox) convertView.findViewById(R.id.lstitem_single);
				}
				View line = convertView.findViewById(R.id.line);
				// The divider is hidden on the last row only.
				if(position == getCount() - 1)
					line.setVisibility(View.GONE);
				else
					line.setVisibility(View.VISIBLE);
				String item = (String) getItem(position);
				v.setText(item);  
				return convertView;
			}

			@Override
			public boolean isEnabled(int position) {
				// One flag covers all rows, so setEnable(false) makes the whole list read-only
				// after grading.
				return mEnable;
			}

			public void setEnable(boolean value) {
				mEnable = value;
			}

			void clear() {
				mLstData.clear();
			}

			void add(String item) {
				mLstData.add(item);
			}

			@Override
			public int getCount() {
				return mLstData.size();
			}

			@Override
			public Object getItem(int position) {
				return mLstData.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
		}
		
		/**
		 * Added after Show fills the field, so only user edits reach it. Any non-empty text marks
		 * the page answered except in mode 4, where Next must move without grading.
		 */
		private TextWatcher watcher = new TextWatcher() {
			 @Override
			 public void onTextChanged(CharSequence s, int start, int before, int count) {
			 }

			 @Override
			 public void beforeTextChanged(CharSequence s, int start,
			 int count, int after) {

			 }

			 @Override
			 public void afterTextChanged(Editable s) {
				if ( s.toString().length() > 0
						&& ((CMExamExerciseFragment)mParent).m_nType != 4) {
					mChecked = true;
				} else {
					mChecked = false;
				}
			 }
		};

	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Code 3 from the answer sheet restarts the exercise. It refreshes the list item, sets
		// mRedoExecise and resets page 0 to empty and answerable.
		if (resultCode == 3) {
			
			mViewPager.destroyDrawingCache();
			CMGlobal gl = CMGlobal.getInstance();
			CMExerciseList mExecise = new CMExerciseList();
			mExecise = gl.mExamExeciseUIData.exexiselist;
			
			TExerciseListItem mExeciseitem = new TExerciseListItem();
			mExeciseitem = gl.mExamExeciseUIData.exciseitem;
			mExecise.Refresh(mExeciseitem);
			
			mRedoExecise = true;
			
			CMEaxmExerciseInnerFragment fg = (CMEaxmExerciseInnerFragment) mAdapter
					.getItem(0);
			fg.bool = false;
			mButDo.setVisibility(View.VISIBLE);
				if (fg.mAnswerjudge != null && fg.mTxtRightanswer != null
						&& fg.mTxtDetail != null)
					fg.mLayoutRightanswer.setVisibility(View.GONE);
				if (fg.mLstAnswer != null) {
					fg.mLstAnswer.clearChoices();
					fg.mLstAnswer.setEnabled(true);
					fg.mLstAdapter.notifyDataSetChanged();
				}
				if (fg.mEdtAnswer != null) {
					fg.mEdtAnswer.setEnabled(true);
					fg.mEdtAnswer.setText("");
				}
			
		}
		// Code 1 hands -1 back to the caller and closes the screen.
		if (resultCode == 1) {
			((BaseActivity) getActivity()).setFragmentResult(-1);
			finish();
		}
		// RESULT_DOREFRESH from the sheet is passed on to the activity before closing.
		if (resultCode == RESULT_DOREFRESH) {
			((BaseActivity) getActivity()).setResult(RESULT_DOREFRESH);
			finish();
		}
	}
}
