/*
 * Runs the change-password form: old, new and confirm fields plus a commit button whose enabled
 * state and label show the first failing check after every edit. A click locks the form, sends the
 * trimmed old and new passwords through CMResetPassword, and shows a cancellable wait dialog.
 * OnRequestFinish unlocks the form; on result 0 it shows success, stores ischange=false in the
 * "changepwd" preferences and closes, and otherwise it picks an error text before showCallbackMsg.
 */
package com.soldenor.mlplayer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

public class CMResetPasswordFragment extends BaseFragment implements
		IMCommon.IMSimpleResultListener {

	/**
	 * Created on the first commit with this fragment as result listener, then reused for later
	 * commits and for cancel.
	 */
	private CMResetPassword mResetPassword;
	private EditText mEditOld = null;
	private EditText mEditNew = null;
	private EditText mEditCfm = null;
	private Button mCommit = null;

	public static CMResetPasswordFragment newInstance() {
		CMResetPasswordFragment f = new CMResetPasswordFragment();
		return f;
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

		setTitle(R.string.menupwdchange);

		setLeftBack();
		setMenu(0);

		mEditOld = (EditText) getView().findViewById(R.id.EditOldPassword);
		mEditNew = (EditText) getView().findViewById(R.id.EditNewPassword);
		mEditCfm = (EditText) getView().findViewById(R.id.EditCfmPassword);
		mCommit = (Button) getView().findViewById(R.id.BtnOk);
		mCommit.setOnClickListener(mPwdChgListener);

		mEditOld.addTextChangedListener(mTextWatcher);
		mEditNew.addTextChangedListener(mTextWatcher);
		mEditCfm.addTextChangedListener(mTextWatcher);

		// Runs once at start so the button begins disabled with the hint for the empty
		// old-password field.
		updateBtn();
	}

	/**
	 * Inclusive bounds on the trimmed new password: 8 to 12 characters pass.
	 */
	public static final int PWD_LENGTH_MAX = 12;
	public static final int PWD_LENGTH_MIN = 8;

	/**
	 * Only afterTextChanged does work; it re-validates after an edit in any of the three fields.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

		}

		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		public void afterTextChanged(Editable s) {
			updateBtn();
		}
	};

	/**
	 * Checks run in order and stop at the first failure: old present, new length in range, the
	 * Utils.cheakPassWord message, confirm present, then new equal to confirm; for example, a
	 * filled old field and a 7-character new one show pwd_too_short.
	 */
	private void updateBtn() {
		String strOld = mEditOld.getText().toString().trim();

		String strNew = mEditNew.getText().toString().trim();
		String strCfm = mEditCfm.getText().toString().trim();

		if (strOld.length() == 0) {
			mCommit.setEnabled(false);
			mCommit.setText(R.string.nooldpassword);

		} else if (strNew.length() < PWD_LENGTH_MIN) {
			mCommit.setEnabled(false);
			mCommit.setText(R.string.pwd_too_short);
		} else if (strNew.length() > PWD_LENGTH_MAX) {
			mCommit.setEnabled(false);
			mCommit.setText(R.string.pwd_too_long);
		} else {
			// A null or empty message means the rule check passed; any other text is shown on the
			// button and blocks commit.
			String tisStr = Utils.cheakPassWord(getActivity(), mEditNew);
			if (tisStr != null && !tisStr.equals("")) {
				mCommit.setEnabled(false);
				mCommit.setText(tisStr);
			} else if (strCfm.length() == 0) {
				mCommit.setEnabled(false);
				mCommit.setText(R.string.nonewpassword1);
			} else {
				if (strNew.equals(strCfm)) {

					mCommit.setEnabled(true);
					mCommit.setText(R.string.btnOK);

				} else {
					mCommit.setEnabled(false);
					mCommit.setText(R.string.passworddiff);
				}
			}
		}

	}

	private View.OnClickListener mPwdChgListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mResetPassword == null) {
				mResetPassword = new CMResetPassword(CMResetPasswordFragment.this);
			}
			// Locks every input while the request runs so the values cannot change mid-request;
			// OnRequestFinish unlocks them.
			mEditOld.setEnabled(false);
			mEditNew.setEnabled(false);
			mEditCfm.setEnabled(false);
			mCommit.setEnabled(false);
			mResetPassword.Commit(mEditOld.getText().toString().trim(), mEditNew
					.getText().toString().trim());
			startWait(CMResetPasswordFragment.this
							.getString(R.string.committing),
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the wait dialog cancels the pending reset request.
							mResetPassword.Cancel();
						}
					});
		}
	};

	@Override
	public void OnRequestFinish(int Result) {
		cancelWait();
		mEditOld.setEnabled(true);
		mEditNew.setEnabled(true);
		mEditCfm.setEnabled(true);
		mCommit.setEnabled(true);
		if (Result == 0) {
			toastShow(R.string.pwdchangesuccess);
			// Mode 0 is Context.MODE_PRIVATE; a successful change stores false under "ischange".
			SharedPreferences spf = getActivity().getSharedPreferences(
					"changepwd", 0);

			SharedPreferences.Editor editor = spf.edit();
			editor.putBoolean("ischange", false);
			editor.apply();
			finish();
		} else {
			// Result -10 selects the resetpwd_err text and any other non-zero result selects
			// pwdchangeerror, both stored in toastStr before showCallbackMsg runs.
			if (Result == -10) {
				toastStr = getString(R.string.resetpwd_err);
			} else {
				toastStr = getString(R.string.pwdchangeerror);
			}
		}
		showCallbackMsg(Result);
	}

}
