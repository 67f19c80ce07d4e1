/*
 * Lets the user type a feedback message and send it through CMFeedback, keeping unsent text across
 * pauses. The toolbar commit item trims the text and rejects it if empty. Otherwise it starts
 * CMFeedback and shows a cancelable wait dialog. CMFeedback reports back through OnRequestFinish,
 * which clears the draft on success. The draft is written to the "feedbackData" preferences in
 * onPause and appended to the edit box by initSuggestionData when the activity is created.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMFeedback;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.zyhy.R;

public class CMFeedbackFragment extends BaseFragment implements IMCommon.IMSimpleResultListener {

	private CMFeedback mFeedback = null;
	private EditText mEditSuggestion = null;
	private SharedPreferences share = null;
	/**
	 * Character limit shown in the counter. Going past it only triggers a toast; the text itself
	 * is not cut.
	 */
	private final static int mFeedbackmax = 50;
	private TextView edittext = null;

	public CMFeedbackFragment() {
	}

	public static CMFeedbackFragment newInstance(Bundle bd) {
		CMFeedbackFragment f = new CMFeedbackFragment();

		f.setArguments(bd);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment, 返回一个ROOT View
		View v = inflater.inflate(R.layout.ui_feedback, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Asks the window to keep the soft keyboard visible for this screen.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		String mTitle = null;
		if(getArguments() != null)
			mTitle = getArguments().getString("title");
		
		// A missing or empty title argument falls back to the feedback string.
		if(mTitle == null || mTitle.length() == 0){
			setTitle(getString(R.string.feedback));
		}else{
			setTitle(mTitle);
		}
		
		setLeftBack();
		setMenu(R.menu.menu_commit);

		setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {

				String sSuggestion = mEditSuggestion.getText().toString()
						.trim();

				if (sSuggestion.length() == 0) {
					toastShow(R.string.suggestion_isempty);
				} else {
					// CMFeedback is created once and reused for later commits. The wait dialog
					// opens only when CommitFeedback returns true, and cancelling it calls Cancel
					// on that same instance.
					if (mFeedback == null) {
						mFeedback = new CMFeedback(CMFeedbackFragment.this);
					}
					if (mFeedback.CommitFeedback(sSuggestion, "")) {
						startWait(getString(R.string.committing),
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
											DialogInterface dialog) {
										mFeedback.Cancel();
									}
								});
					}
				}
				return true;
			}
		});

		mEditSuggestion = (EditText) getView().findViewById(R.id.EditSuggestion);
		edittext = ((TextView) getView().findViewById(R.id.edittext));
		// The counter starts at 0 of mFeedbackmax. Inserting the saved draft later in
		// initSuggestionData fires afterTextChanged, which updates it.
		edittext.setText(Html.fromHtml(getString(R.string.content_continue, 0, mFeedbackmax)));

		mEditSuggestion.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						edittext.setText(Html.fromHtml(getString(R.string.content_continue, s.length(), mFeedbackmax)));

						// Each edit made while the text is longer than the limit, for example at
						// 51 characters against 50, shows the content_over toast again.
						if (s.length() > mFeedbackmax) {
							toastShow(String.format(getString(R.string.content_over), mFeedbackmax));
						}
					}
				});

		initSuggestionData();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The preferences handle is created lazily, here or in initSuggestionData, whichever runs
		// first.
		if (share == null) {
			share = getActivity().getSharedPreferences("feedbackData",Context.MODE_PRIVATE);
		}

		// Saves the draft on each pause so it survives leaving the screen; OnRequestFinish clears
		// it after a successful send.
		String sText = mEditSuggestion.getText().toString();
		SharedPreferences.Editor editor = share.edit();
		editor.putString("text", sText);
		editor.apply();
	}

	/**
	 * Appends the saved draft after whatever the box already holds rather than replacing it; with
	 * nothing saved, it appends an empty string.
	 */
	private void initSuggestionData() {
		if (share == null) {
			share = getActivity().getSharedPreferences("feedbackData",Context.MODE_PRIVATE);
		}

		// 取出保存的数据
		String text = share.getString("text", "");
		// 将保存的数据封装成SpannableString
		SpannableString spannableText = new SpannableString(text);
		// 在原有文字基础上添加保存的文字
		mEditSuggestion.getEditableText().insert(mEditSuggestion.getEditableText().length(), spannableText);
	}

	@Override
	public void OnRequestFinish(int Result) {
		// Result 0 clears the box and the stored draft, then closes the screen. Result 8 shows the
		// network error, and any other value goes to showCallbackMsg. share was set in
		// initSuggestionData, so it is non-null here.
		cancelWait();
		if (Result == 0) {
			mEditSuggestion.getEditableText().clear();
			share.edit().clear().apply();
			toastShow(R.string.suggestion_success);
			finish();
		} else if (Result == 8) {
			toastShow(R.string.networkerr);
		} else {
			showCallbackMsg(Result);
		}
	}

	@Override
	public void onDestroyView() {
		// Hides the keyboard for the edit box before the fragment's views are torn down.
		CMGlobal.HideIME(getActivity(), mEditSuggestion);
		super.onDestroyView();
	}
	
}
