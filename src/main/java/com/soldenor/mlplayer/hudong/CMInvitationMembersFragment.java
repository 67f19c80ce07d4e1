/*
 * Lets the user pick contacts to invite into the group whose ID arrives as the "mID" argument. On
 * start it loads that group's current members into mGroupMemArray through groupContacts, then
 * fills the search list from mContacts with either recent contacts or a quick search on the typed
 * text. Tapping a row's choice button adds or removes that contact in ApplyAdapter, a horizontal
 * strip of picks that always ends in one extra cell, and updateBtnMsg keeps the confirm button's
 * count in step. Confirming joins the picked IDs with commas and sends them through
 * TGroupInfoItem.InviteToGroup, and the fragment finishes when the result is 0.
 */
package com.soldenor.mlplayer.hudong;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.ClearEditText;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CMInvitationMembersFragment extends BaseFragment
implements IMCommon.IMUpdateDataListener
{
	
	/**
	 * Source of the rows in ContactsAdapter; this fragment is its update listener, so each
	 * finished search, recent or more-results request arrives in OnUpdateDataFinish below.
	 */
	private CMContacts mContacts = new CMContacts(this);		//成员列表
	private ContactsAdapter	mAdapter = null;
	private XRecyclerView mList = null;
	private ClearEditText mName = null;
	RecyclerView mApplyRecyclerView = null;
	ApplyAdapter mApplyAdapter = null;
	/**
	 * Members of the target group, created lazily in loadGroupMem and copied by ID into
	 * mGroupMemArray when loaded.
	 */
	CMContacts	groupContacts;
	/**
	 * Keyed by contact ID; ContactsAdapter hides the choice button for any ID found here, so
	 * existing members cannot be picked again.
	 */
	HashMap<String, TContactsItem> mGroupMemArray;
	
	LinearLayout mLayoutApplay, mEditLayout;;
	
	private Button	applyCommit;
	private LinearLayout	layoutDisc;
	
	/**
	 * The "mID" string is read back by loadGroupMem and InviteListener as the room ID.
	 */
	public static CMInvitationMembersFragment newInstance(int selectMode, int power, String id){
		CMInvitationMembersFragment f = new CMInvitationMembersFragment();
		
		Bundle b = new Bundle();		
		b.putInt("selectmode", selectMode);		//选择模式(单选or多选)
		b.putInt("power", power);				//选择权限
		b.putString("mID", id);
		
		f.setArguments(b);
		
		return f;
	}
	
	public CMInvitationMembersFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_invitation, container, false);
	
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.setTitle(R.string.invitation);
		this.setLeftBack();
		this.setMenu(0);
		
		mLayoutApplay = (LinearLayout) getView().findViewById(R.id.linearLayoutcontent);
		applyCommit = (Button) getView().findViewById(R.id.applycommit);
		applyCommit.setOnClickListener(InviteListener);
		
		mApplyRecyclerView = (RecyclerView) getView().findViewById(R.id.applyRecyclerView);
		mApplyRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		mApplyAdapter = new ApplyAdapter();
		mApplyRecyclerView.setAdapter(mApplyAdapter);
		
		// Must run after applyCommit and mApplyAdapter are assigned, since it reads both; with no
		// picks the adapter counts 1, so the button starts disabled.
		this.updateBtnMsg();
		
		layoutDisc = (LinearLayout) getView().findViewById(R.id.discription);
		//初始化控件
		mEditLayout = (LinearLayout) getView().findViewById(R.id.editLayout);
		mEditLayout.findViewById(R.id.back).setVisibility(View.GONE);

		mName = (ClearEditText)mEditLayout.findViewById(R.id.edit);
		// An empty trimmed key only shows a toast; returning true in both branches consumes the
		// editor action.
		mName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				CMGlobal.HideIME(getActivity(), mName);
				//事件处理
				String sKey = mName.getText().toString().trim();
				if (sKey.length() == 0)
				{
					toastShow(R.string.search_empty);
					return true;
				}
				
				RequestSearch();
				return true;
			}
		});
		
		// onTextChanged keeps the latest text in temp, which QuikeRequestSearch and the group-load
		// callback read later; clearing the field goes back to recent contacts and any other text
		// runs a quick search.
		mName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0)
				{					
					RequestRecent();
				}
				else
				{
					QuikeRequestSearch();
				}
			}
		});
		
		mList = (XRecyclerView)getView().findViewById(R.id.listSearch);
		mList.setVisibility(View.VISIBLE);
		mList.setRefreshEnable(false);
		mAdapter = new ContactsAdapter();
		mList.setAdapter(mAdapter, false);
		mList.setmIXListViewListener(mAdapter);		
		
		// Created only once, so the map survives if this fragment's view is rebuilt.
		if (mGroupMemArray == null)
			mGroupMemArray = new HashMap<String, TContactsItem>();		
		
		loadGroupMem();
	}
	
	/**
	 * Requests the occupants of the "mID" group and shows the wait indicator only when the request
	 * call returns true. When the list arrives, the member map is rebuilt before the search list
	 * is refreshed, so rows bound afterwards already know which contacts are members; pending text
	 * in temp is searched, otherwise recent contacts are loaded.
	 */
	private void loadGroupMem(){
		
		if (groupContacts == null)
			groupContacts = new CMContacts(new IMCommon.IMUpdateDataListener() {
				
				@Override
				public void OnUpdateDataProgress(int nPercent) {
				}
				
				@Override
				public void OnUpdateDataFinish(int Result) {
					if (getView() == null) return;
					cancelWait();
					
					int count = groupContacts.size();
					
					// Cleared before refilling so IDs absent from the latest result do not stay
					// marked as members.
					mGroupMemArray.clear();
					for (int i = 0; i < count; i++) {
						TContactsItem item = groupContacts.get(i);
						mGroupMemArray.put(item.GetID(), item);
					}
		
					if (temp != null && temp.toString().length() > 0)
						mContacts.QuickSearch(temp.toString());
					else
						RequestRecent();
					
					showCallbackMsg(Result);
				}
			});
		
		if(groupContacts.RequestOccupantsList(getArguments().getString("mID")))
			startWait();
	}
	
	@Override
	public void onDestroyView() {
		// The adapter is detached and mList set to null before the view goes away; afterwards
		// callbacks stop at their getView() null checks.
		if (mList != null) {
			mList.setAdapter(null);
			this.unregisterForContextMenu(mList);
			mList = null;
		}
		
		super.onDestroyView();
		// Cancels outstanding mContacts requests once the view is gone.
		if (mContacts != null) {
			mContacts.Cancel();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Clears the invite listener held by the CMAdminMessageList singleton.
		CMAdminMessageList.getInstance().setInviteListener(null);
	}

	/**
	 * Last text seen by the TextWatcher; null until the first edit.
	 */
	private CharSequence temp;
	
	public void onClick(View v)
	{
		CMGlobal.HideIME(this.getActivity(), mName);
		//事件处理
		String sKey = mName.getText().toString().trim();
		if (sKey.length() == 0)
		{
			toastShow(R.string.search_empty);
			return;
		}
		
		RequestSearch();			
	}
	
	private void RequestSearch()
	{			
		String sKey = mName.getText().toString().trim();
		
		mContacts.QuickSearch(sKey);
		CMGlobal.HideIME(getActivity(), mName);
	}
	
	private void RequestRecent()
	{
		this.layoutDisc.setVisibility(View.VISIBLE);
		
		mContacts.getRecentContacts();
	}
	
	/**
	 * If group members are not loaded yet (null or size 0) this reloads them and the load callback
	 * runs the search with temp; otherwise it searches with temp directly. A group whose member
	 * list came back empty is therefore reloaded on each text change.
	 */
	private void QuikeRequestSearch(){

		this.layoutDisc.setVisibility(View.GONE);
		
		if(groupContacts == null || groupContacts.size() == 0)
			loadGroupMem();
		else
			mContacts.QuickSearch(temp.toString());
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		
		// Skip all UI work when the result arrives after the view was destroyed.
		if (getView() == null) return;
		cancelWait();	
		
		mAdapter.notifyDataSetChanged();
		
		// Ends the list's loading state with the same Result passed to showCallbackMsg.
		mList.finishLoad(Result);
		
		showCallbackMsg(Result);	
		
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}
	
	/**
	 * getItemCount includes the trailing cell, so the pick count is one less: 3 picks give a count
	 * of 4 and "OK (3)" enabled, while 0 picks give 1 and a plain, disabled OK.
	 */
	private void updateBtnMsg(){
		
		if(mApplyAdapter.getItemCount() == 1){
			applyCommit.setText(R.string.OK);
			applyCommit.setEnabled(false);
		}else{
			applyCommit.setText(getString(R.string.OK)+" ("+(mApplyAdapter.getItemCount()-1)+")");
			applyCommit.setEnabled(true);
		}
	}
	
	
	/**
	 * Binds rows from mContacts and also serves as the XRecyclerView listener for refresh and
	 * load-more.
	 */
	private class ContactsAdapter extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener{
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View	view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_invatation, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			
			final TContactsItem item = (TContactsItem)getItem(position);
			holder.image.setImageURI(Uri.parse(item.GetIcon()), CMInvitationMembersFragment.this.getActivity());
			
			// A new listener per bind captures this row's item; the button's selected flag mirrors
			// whether the item is in mApplyAdapter.
			holder.choice.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(v.isSelected()){
						mApplyAdapter.remove(item);
						
						v.setSelected(false);
					}else{
						mApplyAdapter.add(item);
						
						v.setSelected(true);
					}
				}
			});
			
			// Recomputed on every bind because a recycled holder keeps the selected flag of the
			// row it showed before.
			if(mApplyAdapter.isAdd(item)){
				holder.choice.setSelected(true);
			}else
				holder.choice.setSelected(false);

			holder.name.setText(Utils.splitFromFullname(item.GetName()));
			
			// 如果改List为该群成员
			if(mGroupMemArray.get(item.GetID()) != null) {
				holder.choice.setVisibility(View.GONE);
			}else {
				holder.choice.setVisibility(View.VISIBLE);
			}
			
			// Tapping the row outside the choice button opens that contact's detail page by Jid
			// instead of selecting it.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					BaseFragment baseFragment = CMPersonInfoFragment.newInstance(item.GetJid(), false);
					((BaseActivity)getActivity()).PushFragmentToDetails(baseFragment);
				}
			});
		}
		
		@Override
		public int getItemCount() {
			return (mContacts==null ? 0 : mContacts.size());
		}

		public Object getItem(int pos) {
			return mContacts.get(pos);
		}	

		/**
		 * Pull-to-refresh is switched off in onActivityCreated, so this only ends any loading
		 * state with 0.
		 */
		@Override
		public void onRefresh() {			
			mList.finishLoad(0);
		}

		/**
		 * Asks mContacts for the next page; rows update when OnUpdateDataFinish fires.
		 */
		@Override
		public void onLoadMore() {
			if (mContacts.RequestMore()) ;
		}

		@Override
		public boolean hasMore() {
			return (mContacts != null && !mContacts.IsEnd());
		}		
	}
	
	public static class ViewHolder extends XRecyclerView.ViewHolder{
		
		ImageButton	choice;
		SimpleDraweeView	image;
		TextView	name;
		
		public ViewHolder(View itemView) {
			super(itemView);

			choice = (ImageButton) itemView.findViewById(R.id.choice);
			image = (SimpleDraweeView) itemView.findViewById(R.id.leftimage);
			name = (TextView) itemView.findViewById(R.id.name);			
		}
	}
	
	/**
	 * The button is enabled only with at least one pick, which getStringId needs because it
	 * removes the last character.
	 */
	private View.OnClickListener InviteListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			TGroupInfoItem infoItem = new TGroupInfoItem();
			infoItem.SetListener(new IMCommon.IMUpdateDataListener() {
				
				@Override
				public void OnUpdateDataProgress(int nPercent) {
					
				}
				
				@Override
				public void OnUpdateDataFinish(int Result) {
					if (getView() == null) return;
					
					cancelWait();					
					
					// Only result 0 closes the fragment and shows success; every result still goes
					// to showCallbackMsg.
					if(Result == 0)	{
						finish();
						toastShow(R.string.invitation_success);
					}
					
					showCallbackMsg(Result);
				}
			}, null);
			String roomID = getArguments().getString("mID");
			infoItem.SetID(roomID);
			
			infoItem.InviteToGroup(mApplyAdapter.getStringId().toString());
			startWait();
		}
	};
	
	
	/**
	 * The item click listener is registered through XRecyclerView.ViewHolder so ApplyAdapter
	 * learns the clicked position.
	 */
	public static class ApplyViewHolder extends XRecyclerView.ViewHolder{

		SimpleDraweeView	imageView;
		public ApplyViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
			super(itemView);
			
			imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
			
			setOnItemClickListener(onItemClickListener);
		}		
	}
	
	/**
	 * Positions 0 to size-1 are picked contacts and position size is the trailing cell; the extra
	 * count is relied on by updateBtnMsg, the click listener and onBindViewHolder.
	 */
	public class ApplyAdapter extends RecyclerView.Adapter<ApplyViewHolder>{
		
		/**
		 * Shadows the fragment's mList field: inside this class mList is the pick list, not the
		 * XRecyclerView.
		 */
		private List<TContactsItem> mList = null;
		XRecyclerView.OnItemClickListener onItemClickListener = null;
		
		public ApplyAdapter(){
			super();
			mList = new ArrayList<TContactsItem>();
			onItemClickListener = new XRecyclerView.OnItemClickListener() {
				
				@Override
				public void onItemClick(View v, int position) {
					
					// A click on the trailing cell is ignored; a click on a pick removes it.
					if(position < getItemCount() - 1)
						remove(position);
					
				}
			};
		}
		
		/**
		 * Duplicates by ID are dropped before any refresh, so picking the same contact twice
		 * leaves the list and button text unchanged.
		 */
		public void add(TContactsItem item){
			for(TContactsItem i : mList){
				if(i.GetID().equals(item.GetID()))
					return;
			}
			mList.add(item);
			notifyDataSetChanged();
			updateBtnMsg();
		}
		
		public boolean isAdd(TContactsItem item){
			for(TContactsItem i : mList){
				if(i.GetID().equals(item.GetID()))
					return true;
			}
			
			return false;
		}
		
		/**
		 * Picks with IDs a and b give "a,b," and then "a,b"; with no picks deleteCharAt(-1) would
		 * throw.
		 */
		public StringBuilder getStringId(){
			StringBuilder builder = new StringBuilder();
			for (TContactsItem i : mList) {
				builder.append(i.GetID() + ",");
			}
			builder.deleteCharAt(builder.length() - 1);		//删除最后一个逗号
			
			return builder;
		}
		
		/**
		 * Also refreshes ContactsAdapter so the removed contact's row rebinds and its choice
		 * button loses the selected state.
		 */
		public void remove(int position){
			mList.remove(position);
			notifyDataSetChanged();
			mAdapter.notifyDataSetChanged();
			updateBtnMsg();
		}
		
		/**
		 * Removes the first pick with a matching ID; when none matches only the button text is
		 * refreshed.
		 */
		public void remove(TContactsItem item){


			int	nPosition = -1;
			for(int i=0; i<mList.size(); i++){
				TContactsItem	pItem = mList.get(i);
				if(pItem.GetID().equals(item.GetID())){
					nPosition = i;
					break;
				}
			}
			
			if(nPosition != -1){
				mList.remove(nPosition);
				notifyDataSetChanged();
			}

			updateBtnMsg();
		}
		
		@Override
		public ApplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.li_invitation_apply, parent, false);
			return new ApplyViewHolder(view, onItemClickListener);
		}
		@Override
		public void onBindViewHolder(ApplyViewHolder holder, int position) {
			
			// the last one is apply button
			if(position == getItemCount() - 1){
				holder.imageView.getHierarchy().setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.invitation_apply_normal), ScalingUtils.ScaleType.FIT_CENTER);
				holder.imageView.setImageURI(Uri.parse("aa"), CMInvitationMembersFragment.this.getActivity());
			}else{
				// A default user image shows until the contact's icon loads.
				holder.imageView.getHierarchy().setPlaceholderImage(getActivity().getResources().getDrawable(R.drawable.image_defuser_fg), ScalingUtils.ScaleType.FIT_CENTER);
				holder.imageView.setImageURI(Uri.parse(mList.get(position).GetIcon()), CMInvitationMembersFragment.this.getActivity());
			}
			
		}
		@Override
		public int getItemCount() {
			return mList.size() + 1;
		}
		
	}
}
