/*
 * Shows one training-apply item and lets the user apply, cancel an application, view audit
 * progress or open the training's tabs. onActivityCreated either reuses the item shared in
 * CMGlobal (mode 0) or builds one from the "id" argument and requests its info. The item reports
 * back through OnUpdateDataFinish, which renders via updateUi, and through OnRequestFinish, which
 * handles apply and cancel results. mflag records whether the last request was an apply or a
 * cancel. defFlag holds the first known flag so the result intent carries "index" only when the
 * status changed.
 */
package com.soldenor.mlplayer.train;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainApplyItem;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

public class CMApplyInfoFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener {

	LinearLayout btnApply;
	TextView textTitle, textDesc, textTrainTime, textAddr, textApplyTime,
			textPlanNum, textMsg;
	View content;

	/**
	 * With 0 the item comes from CMGlobal's train UI data; any other value always builds a new
	 * item from the "id" argument.
	 */
	private int mode = 0;
	private TTrainApplyItem item = null;
	/**
	 * Set true before an Apply request and false before a CancelApply request; OnRequestFinish
	 * reads it to pick the new flag and toast.
	 */
	private boolean mflag = true;
	/**
	 * Stays empty until a flag is first known, either from a preloaded item or from the first
	 * successful load.
	 */
	private String defFlag = "";
	Button btnReview = null;
	/**
	 * The arguments are read back in onActivityCreated ("mode", "id") and in OnRequestFinish
	 * ("index").
	 */
	public static CMApplyInfoFragment newInstance(String id, int mode, int index) {
		CMApplyInfoFragment f = new CMApplyInfoFragment();
		Bundle bd = new Bundle();
		bd.putString("id", id);
		bd.putInt("mode", mode);
		bd.putInt("index", index);
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_train_apply_info, container,
				false);
		// btnReview is looked up here, while the other views are found later in onActivityCreated
		// through getView().
		btnReview = (Button)v.findViewById(R.id.btnReview);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		mode = getArguments().getInt("mode");
		setLeftBack();
		setTitle(getString(R.string.train_apply_info));

		// The menu stays cleared until updateUi installs the cancel menu for an applied item that
		// allows cancelling.
		setMenu(0);
		setMenuOnClick(new Toolbar.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DialogUtils.createAlertDialog(getActivity())
						.setMessage(R.string.msg_train_cancel_apply_title)
						.setPositiveButton(R.string.OK,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// CancelApply returns whether the request started, and
										// only then are mflag and the wait dialog set; dismissing
										// the wait cancels the item's request.
										if (CMApplyInfoFragment.this.item
												.CancelApply()) {
											mflag = false;
											startWait(
													getString(R.string.msg_train_cancel_appling),
													new DialogInterface.OnCancelListener() {

														@Override
														public void onCancel(
																DialogInterface dialog) {
															if (CMApplyInfoFragment.this.item != null)
																CMApplyInfoFragment.this.item
																		.Cancel();
														}
													});
										}
									}
								}).setNegativeButton(R.string.cancel, null)
						.create().show();
				return true;
			}
		});

		textTitle = (TextView) getView().findViewById(R.id.title);
		textDesc = (TextView) getView().findViewById(R.id.desc);
		textTrainTime = (TextView) getView().findViewById(R.id.traintime);
		textAddr = (TextView) getView().findViewById(R.id.address);
		textApplyTime = (TextView) getView().findViewById(R.id.applytime);
		textPlanNum = (TextView) getView().findViewById(R.id.plan_num);
		btnApply = (LinearLayout) getView().findViewById(R.id.btn_apply);
		textMsg = (TextView) getView().findViewById(R.id.text_msg);
		content = getView().findViewById(R.id.content);
		content.setVisibility(View.GONE);
		// A null shared item in mode 0 falls through to the id path below.
		if (mode == 0) {
			item = CMGlobal.getInstance().mTrainUIData.applyItem;
		}
		if (item == null) {
			item = new TTrainApplyItem();
			String id = getArguments().getString("id");
			// With a null or empty id nothing is requested, so the content stays GONE.
			if (id != null && id.length() != 0) {
				item.SetID(id);
				item.SetListener(this, this);
				loadTrainInfo();
			}
		} else {
			item.SetListener(this, this);
			// defFlag is captured before any request so a later change of status can be detected.
			defFlag = item.GetFlag();
			updateUi();
		}
	}

	@Override
	public void onDestroyView() {
		// Pending requests are cancelled when the view goes; callbacks that still arrive return
		// early on a null view.
		if (item != null) {
			item.Cancel();
		}
		super.onDestroyView();
	}

	/**
	 * The wait is shown only if the request was issued; OnUpdateDataFinish dismisses it.
	 */
	private void loadTrainInfo() {
		if (item.RequestInfo()) {
			startWait();
		}
	}

	/**
	 * Picks one of four states in order: teacher, "noapply", "applied", or any other flag, which
	 * is shown as applying ended. Each state sets textMsg and the enabled state of btnApply.
	 */
	private void updateUi() {
		content.setVisibility(View.VISIBLE);
		textTitle.setText(item.GetTitle());
		setMenu(0);
		String desc = item.GetDesc();
		textDesc.setText(TextUtils.isEmpty(desc) ? getString(R.string.justempty)
				: desc);
		textTrainTime.setText(item.GetTrainTime());
		textAddr.setText(item.GetAddress());
		textApplyTime.setText(item.GetApplyTime());
		textPlanNum.setText(item.GetPlanPerson());
		btnReview.setVisibility(View.GONE);
		// The teacher check comes first, so a teacher sees the open-training button whatever the
		// flag.
		if (item.GetIsTeacher()) {
			textMsg.setTextColor(getResources().getColor(R.color.white));
			textMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			textMsg.setText(R.string.train_isteacher);
			btnApply.setEnabled(true);
			btnApply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BaseFragment fragment = CMMyTrainTabStripFragment
							.newInstance(item.GetTrainID(), 1, false);
					((BaseActivity) getActivity())
							.PushFragmentToDetails(fragment);
				}
			});
		} else if (item.GetFlag().equals("noapply")) {
			btnApply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (item.Apply()) {
						mflag = true;
						startWait();
					}

				}
			});

			// 0 means applying is open and shows the prompt plus the applied count; 1 means the
			// places are full and disables the button.
			if (item.GetEnableApply() == 0) {
				SpannableStringBuilder oneStyle = new SpannableStringBuilder(
						getString(R.string.train_want_apply) + " ");
				SpannableStringBuilder twoStyle = new SpannableStringBuilder(
						getString(R.string.train_applied_num,
								item.GetAppliedNum()));
				// The size span covers only the second builder, so just the applied-count part is
				// drawn in the smaller text.
				twoStyle.setSpan(
						new AbsoluteSizeSpan(getResources()
								.getDimensionPixelOffset(R.dimen.text_small_less)),
						0, twoStyle.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				oneStyle.append(twoStyle);
				textMsg.setText(oneStyle);
				textMsg.setTextColor(getResources().getColor(R.color.white));
				btnApply.setEnabled(true);
			} else if (item.GetEnableApply() == 1) {
				textMsg.setText(getString(R.string.train_apply_outnum));
				textMsg.setTextColor(getResources().getColor(
						R.color.text_light));
				btnApply.setEnabled(false);
			}
			textMsg.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		} else if (item.GetFlag().equals("applied")) {
			btnApply.setEnabled(false);
			btnApply.setOnClickListener(null);

			String auditMsg = "";
			int draw = 0;
			int color = 0;
			// 0 means under audit, 1 means passed and re-enables the button to open the training,
			// 2 means not passed; draw stays 0 in every case, so no drawable is shown.
			switch (item.GetIsPass()) {

			case 0:
				draw = 0;
				auditMsg = getString(R.string.train_applied_auditing1);
				color = getResources().getColor(R.color.text_light);
				break;
			case 1:
				auditMsg = getString(R.string.train_applied_success1);
				color = getResources().getColor(R.color.white);
				btnApply.setEnabled(true);

				btnApply.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						BaseFragment fragment = CMMyTrainTabStripFragment
								.newInstance(item.GetTrainID(), 1, false);
						((BaseActivity) getActivity())
								.PushFragmentToDetails(fragment);
					}
				});

				break;
			case 2:
				auditMsg = getString(R.string.train_applied_nopass);
				color = getResources().getColor(R.color.text_light);
				break;
			}
			// The review button opens the audit progress for this item and is shown only when the
			// item needs audit.
			if (item.GetNeedAudit() && item.GetFlag().equals("applied")) {
				btnReview.setVisibility(View.VISIBLE);
				btnReview.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseFragment fragment= CMAuditProgressFragment.newInstance(item.GetID(),"apply",item.GetTitle());
						((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
					}
				});
			} else {
				btnReview.setVisibility(View.GONE);
			}

			// The menu's click handler was installed in onActivityCreated; it is offered only when
			// GetEnableCancelApply is nonzero.
			if (item.GetEnableCancelApply() != 0)
			{
				setMenu(R.menu.menu_cancelapply);
			}

			textMsg.setTextColor(color);
			textMsg.setCompoundDrawablesWithIntrinsicBounds(draw, 0, 0, 0);
			textMsg.setText(auditMsg);
		} else {
			textMsg.setText(R.string.train_apply_end);
			btnApply.setEnabled(false);
			textMsg.setTextColor(getResources()
					.getColor(R.color.state_warn));
		}
	}

	@Override
	public void OnRequestFinish(int Result) {
		// Late callbacks after the view is destroyed are ignored.
		if (getView() == null)
			return;
		// Cleared so that only a message set in this call is present when showCallbackMsg runs.
		toastStr = null;
		cancelWait();
		// On success the flag is set locally from mflag, then the info is reloaded to refresh
		// counts and audit state.
		if (Result == 0) {
			Intent intent = new Intent();
			if (mflag) {
				item.SetFlag("applied");
				toastStr = getString(R.string.train_applied_success);
			}
			else
			{
				item.SetFlag("noapply");
				toastStr = getString(R.string.train_cancel_applied_success);
			}
			
			// For example, with defFlag "noapply" a successful apply yields "applied" and the
			// index is included; if it is then cancelled back to "noapply", no index is sent.
			if (!defFlag.equals(item.GetFlag())) {
				intent.putExtra("index", getArguments().getInt("index"));
			}
			((BaseActivity) getActivity())
					.setResult(Activity.RESULT_OK, intent);

			loadTrainInfo();

		} else {
			cancelWait();
			// Known error codes map to messages, and unlisted codes leave toastStr null. -34 also
			// marks the item full and re-renders it so the button is disabled at once.
			if (Result == -30) {
				toastStr = getString(R.string.train_apply_nostart);
			} else if (Result == -31) {
				toastStr = getString(R.string.train_apply_end);
			} else if (Result == -32) {
				toastStr = getString(R.string.train_apply_cancel);
			} else if (Result == -14) {
				toastStr = getString(R.string.train_apply_repet);
			} else if (Result == -26 || Result == -33 || Result == -17) {
				toastStr = getString(R.string.train_apply_nothing);
			} else if (Result == -34) {
				toastStr = getString(R.string.train_apply_outnum);
				item.SetEnableApply(1);
				updateUi();
			}
		}
		showCallbackMsg(Result);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() == null)
			return;
		cancelWait();
		if (Result == 0) {
			updateUi();
			// Only the first successful load sets defFlag, which covers items built from the id
			// argument.
			if (defFlag.equals("")) {
				defFlag = item.GetFlag();
			}
		} else if (Result == 4 || Result == -33 || Result == -26) {
			toastStr = getString(R.string.train_apply_nothing);
		}
		showCallbackMsg(Result);
	}

}
