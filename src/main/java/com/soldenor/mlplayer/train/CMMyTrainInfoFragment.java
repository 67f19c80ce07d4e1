/*
 * Shows the details of one training item taken from the shared CMGlobal train UI data, which the
 * train list fills in when a row is tapped. onActivityCreated looks up the views and, if an item
 * is present, updateUi fills the texts and sets up two taps. The member row pushes the member list
 * for the item's ID. The vacate button either pushes the audit-progress page or opens the vacate
 * dialog and waits for its result. onFragmentResult runs updateUi again so the button matches the
 * item's state afterward, and onDestroyView cancels the item.
 */
package com.soldenor.mlplayer.train;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.zyhy.R;

/**
 * 我的培训---详情界面
 * 
 */
public class CMMyTrainInfoFragment extends BaseFragment implements
		BaseActivity.OnFragmentResultListener {

	// 培训标题
	TextView textTitle;
	// 培训时间
	TextView textTrainTime;
	// 培训地址
	TextView textTrainAddr;
	// 培训号
	TextView textTrainNum;
	// 班主任
	TextView textAdminName;
	// 培训参与人数
	TextView textMemberCount;
	// 培训内容显示
	TextView textTrainContent;
	// 参与人
	LinearLayout imageMemList;
	// 退课审核
	Button btnVacate;
	
	/**
	 * The same object the global holds, not a copy, so changes made to it elsewhere show up the
	 * next time updateUi runs.
	 */
	private TMyTrainItem item = null;

	EditText editText = null;

	public static CMMyTrainInfoFragment newInstance() {
		CMMyTrainInfoFragment f = new CMMyTrainInfoFragment();
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ui_train_details, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setLeftBack();
		setTitle(getString(R.string.train_details));

		//获取控件
		textTitle = (TextView) getView().findViewById(R.id.train_title);
		textTrainTime = (TextView) getView().findViewById(R.id.train_time);
		textTrainAddr = (TextView) getView().findViewById(R.id.train_address);
		textTrainNum = (TextView) getView().findViewById(R.id.train_num);
		textMemberCount = (TextView) getView().findViewById(
				R.id.train_membe_count);
		textTrainContent = (TextView) getView().findViewById(R.id.train_content);
		imageMemList = (LinearLayout) getView().findViewById(R.id.layout_member);
		btnVacate = (Button) getView().findViewById(R.id.btnVacate);

		// No arguments are read; the item is whatever was last stored in the global, and if none
		// is set the views keep their layout text and no taps are wired.
		item = CMGlobal.getInstance().mTrainUIData.mytrainItem;
		if (item != null) {
			updateUi();
		}
	}

	@Override
	public void onDestroyView() {
		// The item is null when the global held none at creation, so Cancel is skipped in that
		// case.
		if (item != null) {
			item.Cancel();
		}
		super.onDestroyView();
	}

	private void updateUi() {
		textTitle.setText(item.GetTitle());
		textTrainNum.setText(item.GetTrainNumber());
		textMemberCount.setText(getString(R.string.groupuser,
				item.GetUserCount()));
		// Placeholder for empty fields: a description, address or time that is null or has length
		// 0 shows this justempty string instead.
		String str = getString(R.string.justempty);
		textTrainContent.setText(item.GetDesc() == null
				|| item.GetDesc().length() == 0 ? str : item.GetDesc());
		textTrainAddr.setText(item.GetAddress() == null
				|| item.GetAddress().length() == 0 ? str : item.GetAddress());
		textTrainTime.setText(item.GetTrainTime() == null
				|| item.GetTrainTime().length() == 0 ? str : item.GetTrainTime());
		
		imageMemList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseFragment fragment = CMMyTrainMemberFragment
						.newInstance(item.GetID());
				((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
			}
		});

		// A vacated item only has its label changed and keeps its current visibility; otherwise
		// GetEnableVacate decides whether the button is shown or gone.
		if (item.GetIsVacated()) {
			btnVacate.setText(R.string.train_vacate_btn_process);
		} else {
			
			if (item.GetEnableVacate()) {
				btnVacate.setVisibility(View.VISIBLE);
			} else {
				btnVacate.setVisibility(View.GONE);
			}
			btnVacate.setText(R.string.train_vacate_btn_normal);			
			
		}
		
		
		// The click checks GetIsVacated again when tapped, so it follows the item's state at tap
		// time rather than at bind time.
		btnVacate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (item.GetIsVacated()) {
					BaseFragment fragment = CMAuditProgressFragment.newInstance(item.GetID(), "vacate", item.GetTitle());
					((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
				} else {
					// Opened with request code 1 and this fragment as listener, so whatever the
					// dialog returns comes back through onFragmentResult.
					BaseFragment fragment = CMTrainVacateFragment
							.newInstance();
					
					((BaseActivity) getActivity()).startDialogFragmentForResult(
							fragment, 1, CMMyTrainInfoFragment.this);
				}
				
			}
		});
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Ignores the codes and data; it re-reads the item's fields and sets both click listeners
		// again.
		updateUi();
	}
}
