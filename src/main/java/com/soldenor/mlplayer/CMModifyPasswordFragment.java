/*
 * Lets the user set a new password by typing it twice, with the old-password field hidden. Every
 * edit to the new or confirmation field runs updateBtn, which enables the commit button only when
 * the trimmed new password is 6 to 16 characters and matches the confirmation; otherwise the
 * button label names the first failing check. A click re-checks, disables the inputs and sends the
 * name and check code from the arguments with the trimmed password through CMResetPassword.
 * OnRequestFinish re-enables the inputs and, on result 0, sets result code 2 on the host activity
 * and closes the fragment.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.soldenor.mlplayer.business.CMResetPassword;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.zyhy.R;

public class CMModifyPasswordFragment extends BaseFragment implements IMCommon.IMSimpleResultListener {

	private EditText mEditOld = null;
	private EditText mEditNew = null;
	private EditText mEditCfm = null;

	private Button mCommit = null;

	/**
	 * Both bounds are inclusive and apply to the trimmed text, so "  abc123  " counts as 6
	 * characters and passes.
	 */
	public final static int PWD_LENGTH_MIN = 6;
	public final static int PWD_LENGTH_MAX = 16;

	public static CMModifyPasswordFragment newInstance() {
		CMModifyPasswordFragment f = new CMModifyPasswordFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_resetpassword, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Name and check code come only from the arguments; without arguments they keep their
		// empty-string initial values and are still sent on commit.
		Bundle bd = getArguments();
		if (bd != null) {
			mName = bd.getString("name");
			mCheckCode = bd.getString("checkcode");
		}
		setTitle(R.string.menupwdchange);
		setLeftBack();

		mEditOld = (EditText) getView().findViewById(R.id.EditOldPassword);
		// Only the new and confirmation fields take part in the change, so the old-password field
		// is removed from the layout.
		mEditOld.setVisibility(View.GONE);
		mEditNew = (EditText) getView().findViewById(R.id.EditNewPassword);
		mEditCfm = (EditText) getView().findViewById(R.id.EditCfmPassword);
		mCommit = (Button) getView().findViewById(R.id.BtnOk);
		mCommit.setOnClickListener(mPwdChgListener);

		mEditNew.addTextChangedListener(mTextWatcher);
		mEditCfm.addTextChangedListener(mTextWatcher);

		// Run once so the button state matches the fields before any typing; with both fields
		// empty it is disabled and shows the no-new-password text.
		updateBtn();
	}

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			updateBtn();
		}
	};

	/**
	 * The checks run in a fixed order and the first failure sets the label. For example, new "abc"
	 * shows the too-short text even if the confirmation differs, while new "abc123" with
	 * confirmation "abc12" shows the mismatch text.
	 */
	private void updateBtn() {
		String strNew = mEditNew.getText().toString().trim();
		String strCfm = mEditCfm.getText().toString().trim();

		if (strNew.length() == 0) {
			mCommit.setEnabled(false);
			mCommit.setText(R.string.nonewpassword);
		} else if (strNew.length() < PWD_LENGTH_MIN) {
			mCommit.setEnabled(false);
			mCommit.setText(R.string.pwd_too_short);
		} else if (strNew.length() > PWD_LENGTH_MAX) {
			mCommit.setEnabled(false);
			mCommit.setText(R.string.pwd_too_long);
		} else if(!strNew.equals(strCfm)){
			mCommit.setEnabled(false);
			mCommit.setText(R.string.passworddiff);
		} else {
			mCommit.setEnabled(true);
			mCommit.setText(R.string.btnOK);
		}
	}

	private View.OnClickListener mPwdChgListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The checks are repeated at click time; an empty confirmation is reported with the
			// mismatch message rather than a separate one.
			if (mEditNew.getText().toString().trim().length() == 0) {
				toastShow(R.string.nonewpassword);
				mEditNew.setFocusable(true);
			} else if (mEditCfm.getText().toString().trim().length() == 0) {
				toastShow(R.string.passworddiff);
				mEditNew.setFocusable(true);
			} else if (!mEditCfm.getText().toString().trim()
					.equals(mEditNew.getText().toString().trim())) {
				toastShow(R.string.passworddiff);
				mEditNew.setFocusable(true);
			} else {
				// Created on the first valid commit and reused for later attempts, with this
				// fragment receiving its result through OnRequestFinish.
				if (mResetPassword == null)
					mResetPassword = new CMResetPassword(
							CMModifyPasswordFragment.this);

				// Inputs and button stay disabled while the request is pending so no second
				// request starts; OnRequestFinish enables them again.
				mEditNew.setEnabled(false);
				mEditCfm.setEnabled(false);
				mCommit.setEnabled(false);

				mResetPassword.ChangePWD(mName, mCheckCode, mEditNew.getText()
						.toString().trim());
				startWait();
			}
		}
	};

	private CMResetPassword mResetPassword;
	String mName = "", mCheckCode = "";

	/**
	 * 连接返回
	 */
	@Override
	public void OnRequestFinish(int Result) {
		// The result can arrive after the fragment has left its activity; in that case nothing is
		// touched.
		if (getActivity() == null)
			return;
		cancelWait();
		mEditNew.setEnabled(true);
		mEditCfm.setEnabled(true);
		mCommit.setEnabled(true);
		// Only 0 counts as success. In every case showCallbackMsg still runs with the result code
		// after this branch.
		if (Result == 0) {
			toastShow(R.string.pwdchangesuccess);
			((BaseActivity) getActivity()).setFragmentResult(2);
			
			finish();
		}
		showCallbackMsg(Result);
	}
}
