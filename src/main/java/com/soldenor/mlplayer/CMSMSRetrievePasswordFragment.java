/*
 * Runs the password-recovery screen. The user enters a username and phone number and asks CMLogin
 * for an SMS code; when OnSMSCode reports success, a one-second Timer counts the code button down
 * from mTimeout. The handler posts each tick to the thread that created it. Next checks that all
 * three fields are filled and sends them through CMRetrievePass. On success, OnRequestFinish opens
 * CMModifyPasswordFragment as request 1, and onFragmentResult closes this screen when that request
 * returns result 2.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.soldenor.mlplayer.business.CMLogin;
import com.soldenor.mlplayer.business.CMRetrievePass;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.zyhy.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 查找密码界面
 * 
 */
public class CMSMSRetrievePasswordFragment extends BaseFragment implements
		IMCommon.IMLoginListener, IMCommon.IMSimpleResultListener,
		BaseActivity.OnFragmentResultListener {

	/**
	 * Starting value of the countdown in seconds; the task ticks once every 1000 ms.
	 */
	static final int mTimeout = 60;// 60秒倒计时

	private EditText mEditUsername = null;
	private EditText mEditPhoneId = null;
	private EditText mEditAuthcode = null;
	private Button mBtnAuthcode = null;
	private Button mBtnNext = null;
	private CMRetrievePass mRetrievePwd;
	private CMLogin mLogin = null;
	/**
	 * Request type passed as the last argument of every RequestSMSCode call.
	 */
	private String mType = "findpwd";

	public static CMSMSRetrievePasswordFragment newInstance() {
		CMSMSRetrievePasswordFragment fg = new CMSMSRetrievePasswordFragment();
		return fg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// Stops the timer thread and drops runnables already posted, so no tick touches the button
		// after the fragment is destroyed.
		mTimer.cancel();
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.retrieve_password, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created once and reused if the activity is recreated while this fragment instance
		// survives.
		if (mLogin == null) {
			mLogin = new CMLogin(this);
		}

		// 设置标题
		setTitle(R.string.findbackpassword);
		setLeftBack();

		mEditUsername = (EditText) getView().findViewById(R.id.EditUsername);
		mEditPhoneId = (EditText) getView().findViewById(R.id.EditPhoneId);
		mEditAuthcode = (EditText) getView().findViewById(R.id.EditAuthcode);
		mBtnAuthcode = (Button) getView().findViewById(R.id.getauthcode);
		mBtnNext = (Button) getView().findViewById(R.id.BtnNext);
		mBtnNext.setOnClickListener(mNextListener);

		mBtnAuthcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sName = mEditUsername.getText().toString();
				String sPhoneId = mEditPhoneId.getText().toString();
				if (mEditUsername.getText().toString().length() <= 0) {
					toastShow(R.string.userempty);
				} else if (mEditPhoneId.getText().toString().length() <= 0) {
					toastShow(R.string.phoneempty);
				} else if (mLogin
						.RequestSMSCode(
								sName,
								getResources().getString(R.string.eidname),
								"", sPhoneId, mType)) {
					// Runs only when RequestSMSCode returns true; the button then shows the
					// in-progress text until OnSMSCode replaces it.
					EnableSMSCode(false);
					mBtnAuthcode.setText(R.string.getingauth);
					mEditAuthcode.setText("");
					mEditPhoneId.setFocusable(true);
				}
			}
		});
	}

	/**
	 * 下一步
	 */
	private View.OnClickListener mNextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (mEditUsername.getText().toString().length() <= 0)
				toastShow(R.string.userempty);
			else if (mEditPhoneId.getText().toString().length() <= 0)
				toastShow(R.string.phoneempty);
			else if (mEditAuthcode.getText().toString().length() <= 0)
				toastShow(R.string.checkcodeempty);
			else
				retrievePwd();
		}
	};

	/**
	 * 发送给服务器
	 */
	private void retrievePwd() {
		// Built on first use and reused for later attempts.
		if (mRetrievePwd == null) {
			mRetrievePwd = new CMRetrievePass(this);
		}

		mRetrievePwd.FindPWD(mEditUsername.getText().toString(), mEditPhoneId
				.getText().toString(), mEditAuthcode.getText().toString());
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the one passed to startDialogFragmentForResult; result 2 from the
		// modify screen finishes this one too.
		if (requestCode == 1 && resultCode == 2)
			finish();
	}

	/**
	 * Login results are ignored here; only the SMS-code callback of the listener is used.
	 */
	@Override
	public void OnLogin(int Result, int HasNewVersion) {
	}

	// 倒计时
	private int mCurrent = 0;
	private Timer mTimer = new Timer();
	private TimerTask mTaskCount = null;
	private Handler mHandler = new Handler();

	@Override
	public void OnSMSCode(final int Result) {
		if (Result == 0) {
			toastShow(R.string.checkcodesendsuccess);
			// With mTimeout 60 and zero delay, the button shows 60 at once and then counts down by
			// one each second. About 60 s later the tick sees 0, cancels the task and restores the
			// label; mCurrent ends at -1.
			mCurrent = mTimeout;
			final String getcheckcode = getActivity().getResources()
					.getString(R.string.getcheckcode);
			mTaskCount = new TimerTask() {
				@Override
				public void run() {
					// TimerTask.run executes on the timer's own thread, so each view update is
					// posted to mHandler.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mCurrent > 0) {
								mBtnAuthcode.setText(String.format("%s(%d)",
										getcheckcode, mCurrent));
							} else {
								// stops the enclosing TimerTask
								cancel();
								EnableSMSCode(true);
							}
							mCurrent--;
						}
					});
				}
			};
			mTimer.scheduleAtFixedRate(mTaskCount, 0, 1000);
		} else {
			EnableSMSCode(true);
			// Maps -35 and -28 to specific messages; any other nonzero code gets the generic
			// failure text.
			if (Result == -35)
				toastShow(R.string.userorphonewrong);
			else if (Result == -28)
				toastShow(R.string.nobingingphone);
			else
				toastShow(R.string.getcheckcodewrong);
		}
	}

	/**
	 * Only true changes anything: it restores the default label, and false leaves the current text
	 * as it is.
	 */
	public void EnableSMSCode(boolean b) {
		if (b) {
			mBtnAuthcode.setText(R.string.getcheckcode);
		}
	}

	@Override
	public void OnRequestFinish(int Result) {
		// Called first, whatever the result.
		cancelWait();

		if (Result == 0){
			// 显示修改密码界面
			CMModifyPasswordFragment fg = CMModifyPasswordFragment.newInstance();
			// The modify screen receives the username and the verified check code as arguments.
			Bundle bd=new Bundle();
			bd.putString("name",  mEditUsername.getText().toString());
			bd.putString("checkcode",  mEditAuthcode.getText().toString());
			fg.setArguments(bd);
			((BaseActivity)getActivity()).startDialogFragmentForResult(fg, 1, this);
		}
		else if (Result == 8)
			toastShow(String.format(getString(R.string.notsupportoffline),
					getString(R.string.menupwdchange)));
		else if (Result == -28)
			toastShow(R.string.nobingingphone);
		else if (Result == -35)
			toastShow(R.string.userorphonewrong);
		else
			toastShow(R.string.checkcodewrong);
	}
}
