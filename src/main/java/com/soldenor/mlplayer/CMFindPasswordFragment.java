/*
 * Collects account, mobile number and email, checks that none of them is empty, and sends them
 * through CMRetrievePass. A wait state shows until the result arrives. OnRequestFinish is the
 * listener callback: it ends the wait, closes the page on success, and otherwise maps the result
 * code to a message.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.soldenor.mlplayer.business.CMRetrievePass;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.zyhy.R;

/**
 * 
 * 找回密码界面（不用短信验证码）: account, mobile number and email go to the server, which
 * resets the password and tells the user how the new one is delivered.
 * 
 */
public class CMFindPasswordFragment extends BaseFragment implements IMCommon.IMSimpleResultListener {

	private EditText mEditUsername = null;
	private EditText mEditPhoneId = null;
	private EditText mEditEmail = null;
	private CMRetrievePass mRetrievePwd = null;

	public static CMFindPasswordFragment newInstance() {
		CMFindPasswordFragment fg = new CMFindPasswordFragment();
		return fg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_find_password, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.findbackpassword);
		setLeftBack();

		mEditUsername = (EditText) getView().findViewById(R.id.EditUsername);
		mEditPhoneId = (EditText) getView().findViewById(R.id.EditPhoneId);
		mEditEmail = (EditText) getView().findViewById(R.id.EditEmail);
		getView().findViewById(R.id.BtnNext).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The fields are checked in order (username, phone, then email), and only the
				// first empty one is reported. Text made only of spaces counts as filled.
				if (mEditUsername.getText().toString().length() <= 0)
					toastShow(R.string.userempty);
				else if (mEditPhoneId.getText().toString().length() <= 0)
					toastShow(R.string.phoneempty);
				else if (mEditEmail.getText().toString().length() <= 0)
					toastShow(String.format(getString(R.string.updategroupinfo), getString(R.string.mail)));
				else
					retrievePwd();
			}
		});
	}

	/**
	 * 发送给服务器
	 */
	private void retrievePwd() {
		// The request object is created on the first submit and then reused, so OnRequestFinish
		// reads the message from the same instance that sent the request.
		if (mRetrievePwd == null) {
			mRetrievePwd = new CMRetrievePass(this);
		}

		mRetrievePwd.FindPWD(mEditUsername.getText().toString(), mEditPhoneId
				.getText().toString(), mEditEmail.getText().toString());
		startWait();
	}

	@Override
	public void OnRequestFinish(int Result) {
		// A result that arrives after the fragment's view is gone is dropped, together with the
		// wait state.
		if (getView() == null)
			return;
		cancelWait();

		if (Result == 0) {
			// The server's message says where the new password went; without one a plain notice.
			String msg = mRetrievePwd.getPMsg();
			toastShow(msg != null && msg.length() > 0 ? msg : getString(R.string.commit_success));
			finish();
			return;
		}
		// Codes 8, -28 and -35 get their own messages, and any other failure gets the generic
		// reset error. toastStr is set before showCallbackMsg is called with the code.
		if (Result == 8)
			toastStr = String.format(getString(R.string.notsupportoffline),
					getString(R.string.menupwdchange));
		else if (Result == -28)
			toastStr = getString(R.string.nobingingphone);
		else if (Result == -35)
			toastStr = getString(R.string.userorphonewrong);
		else
			toastStr = getString(R.string.resetpwd_err);
		showCallbackMsg(Result);
	}
}
