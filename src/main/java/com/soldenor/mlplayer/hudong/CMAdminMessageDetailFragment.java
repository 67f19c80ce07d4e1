/*
 * Shows one admin message, picked by its index in CMAdminMessageList, and lets the user agree to
 * it or ignore it. Agreeing starts a TGroupInfoItem request whose kind depends on the message's
 * no: 100 enters the group and 101 accepts a user's application. It then shows a wait state and
 * disables the button. The outcome arrives in OnUpdateDataFinish, which records a status on the
 * message, sets toastStr and closes the screen. Ignoring refuses a 101 application without waiting
 * for a reply, marks the message and closes at once.
 */
package com.soldenor.mlplayer.hudong;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

public class CMAdminMessageDetailFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
	
    public static String Tag = CMAdminMessageDetailFragment.class.getName();
	TextView mTextName;
	TextView mTextTime;
	TextView mTextVInfo;
	Button mBtnAgree;
	Button mBtnIgnore;
	AdminMessage mAdminMsg = null;
	TGroupInfoItem mGItem = null;
    /**
     * The index is kept in the arguments so it survives recreation; onActivityCreated reads it
     * back to look up the message.
     */
    public static CMAdminMessageDetailFragment newInstance(int index) {
        CMAdminMessageDetailFragment f = new CMAdminMessageDetailFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.ui_adminmsg_detail, container, false);
    }
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.adminmessage));
        setLeftBack();

        mTextName = (TextView) getView().findViewById(R.id.name);
        mTextTime = (TextView) getView().findViewById(R.id.time);
        mTextVInfo = (TextView) getView().findViewById(R.id.verifyinfo);
        mBtnAgree = (Button) getView().findViewById(R.id.agree);
        mBtnIgnore = (Button) getView().findViewById(R.id.ignore);
        mBtnAgree.setOnClickListener(listener);
        mBtnIgnore.setOnClickListener(listener);

        // Both lookups use the same index: the CMMessage supplies the timestamp, and the
        // AdminMessage supplies the content, reason and type.
        CMMessage msg = CMAdminMessageList.getInstance().GetItemMsg(getArguments().getInt("index"));
        mAdminMsg = CMAdminMessageList.getInstance().GetItem(getArguments().getInt("index"));
        mTextTime.setText(Utils.timeShowCompareNowMain(msg.timestamp, getActivity()));
        String msgs = CMAdminMessageList.getMessageContent(mAdminMsg, getActivity());
        // A null content string is shown as empty text rather than passed to Html.fromHtml.
        mTextName.setText(Html.fromHtml(msgs==null?"":msgs));
        mTextVInfo.setVisibility(View.VISIBLE);
        // A non-empty reason is shown as is. Without one, a 101 message shows the reason label
        // followed by the nothing string, and any other type hides the view.
        if(mAdminMsg.reason!=null && !mAdminMsg.reason.equals("")) {
        	mTextVInfo.setText(mAdminMsg.reason);
        }
        else {
        	if(mAdminMsg.no == 101) {
		        mTextVInfo.setText(getActivity().getString(R.string.msg_reason) + ":" + getString(R.string.nothing));
        	}
        	else {
        		mTextVInfo.setVisibility(View.GONE);
        	}
        }
	}
	@Override
	public void onDestroyView() {
		// mGItem holds the last request started by either button, so it is cancelled before the
		// view goes away.
		if(mGItem!=null)
			mGItem.Cancel();
		super.onDestroyView();
	}
	 private View.OnClickListener listener = new View.OnClickListener() {

         @Override
         public void onClick(View v) {
      	   switch (v.getId()) {
 	           case R.id.agree:
 	        	   mGItem = new TGroupInfoItem();
 	        	   // This fragment is the listener, so the reply comes back through
 	        	   // OnUpdateDataFinish; the button stays disabled until then.
 	        	   mGItem.SetListener(CMAdminMessageDetailFragment.this, null);
 	        	   mGItem.SetID(mAdminMsg.roomid);
 	        	   if(mAdminMsg.no == 100) {
 	        		   mGItem.RequestEnterGroup("");
 	        	   }
 	        	   else if(mAdminMsg.no == 101) {
 	        		   mGItem.AcceptUserApply(mAdminMsg.fromid);
 	        	   }
 	        	   startWait();
 	        	   v.setEnabled(false);
 	        	   break;
 	           case R.id.ignore:
 	        	   mGItem = new TGroupInfoItem();
 	        	   // No listener is set, so the refusal gets no reply and the screen closes
 	        	   // without waiting for a result.
 	        	   mGItem.SetListener(null, null);
 	        	   mGItem.SetID(mAdminMsg.roomid);
 	        	   if(mAdminMsg.no == 101) {
 	        		   mGItem.RefuseUserApply(mAdminMsg.fromid, "");
 	        	   }
 	        	   if(mAdminMsg != null)
 	        	   {
			  			// mark as refused
			  			mAdminMsg.status = 3;
			  			mAdminMsg.Save();
 	          	   }
  				  finish();
 	        	   break;
      	   }
         }
     };

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}
	@Override
	public void OnUpdateDataFinish(int Result) {
		// The reply can arrive after the view is destroyed; returning early avoids touching views
		// that are gone.
		if(getView()==null)
		    return;
        cancelWait();
        mBtnAgree.setEnabled(true);
        // Result 0 is success and -26 means the group no longer exists. Any other code leaves the
        // message unchanged and the screen open, and only showCallbackMsg reports it.
        if(Result == 0)
        {
			  	if(mAdminMsg != null)
			  	{
					// mark as added
					mAdminMsg.status = 2;
					mAdminMsg.Save();
			  	}
			  	if(mAdminMsg.no == 101)
        		{
        			toastStr = getString(R.string.group_success);
        		}
        		else if(mAdminMsg.no == 100)
        		{
        			toastStr = getString(R.string.addgroup_success);
        		}
			  	finish();
			  	CMMyGroup.getInstance().setShouldBeRefresh(true);
        }
        else if(Result == -26)
        {
			  	// group no longer exists
			  	if(mAdminMsg != null)
			  	{
					mAdminMsg.status = 1;
					mAdminMsg.Save();
			  	}
			  	toastStr = getString(R.string.groupinexistence);
			  	finish();
        }

        showCallbackMsg(Result);
	}
}
