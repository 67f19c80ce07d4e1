/*
 * Shows the members of one training, found by the training ID in the arguments, with a search box
 * that filters them by name as the user types. CMContacts loads the members and calls
 * OnUpdateDataFinish. Both that callback and each text change rebuild itemList through addToList,
 * which filters the loaded contacts by the current key and sorts them by GetIsManager, highest
 * first. The adapter reads only itemList. In normal mode a tap opens that person's info page; in
 * expert mode it returns the member's name and ID as the fragment result and closes.
 */
package com.soldenor.mlplayer.train;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CMMyTrainMemberFragment extends BaseFragment implements
		View.OnClickListener, IMCommon.IMUpdateDataListener {

	/**
	 * Built when the field is initialized, with this fragment as its update listener, so it exists
	 * before any view and is what addToList reads from.
	 */
	private CMContacts mContacts = new CMContacts(this);
	private ContactsAdapter mAdapter = null;
	private XRecyclerView mList = null;
	private EditText mName = null;
	private LinearLayout contactLinear = null;
	/**
	 * Starts as an empty string and stays one if the arguments lack an "id", so RequestTrainList
	 * never receives null.
	 */
	private String trainId = "";

	// 按关键字过滤后的成员列表
	List<TContactsItem> itemList = null;

	private static final String ARGS_MODE = "ARGS_MODE";
	private static final int MODE_NORMAL = 0;
	private static final int MODE_EXPERT = 1;

	/**
	 * Set from ARGS_MODE in onActivityCreated; only newInstanceExpert stores MODE_EXPERT, so
	 * missing arguments keep MODE_NORMAL.
	 */
	private int mode = MODE_NORMAL;
	
	private CharSequence temp;

	public static CMMyTrainMemberFragment newInstance(String trainId) {
		CMMyTrainMemberFragment f = new CMMyTrainMemberFragment();

		Bundle bundle = new Bundle();
		bundle.putString("id", trainId);
		f.setArguments(bundle);
		return f;
	}

	public static CMMyTrainMemberFragment newInstanceExpert(String trainId) {
		CMMyTrainMemberFragment f = new CMMyTrainMemberFragment();

		Bundle bundle = new Bundle();
		bundle.putString("id", trainId);
		bundle.putInt(ARGS_MODE, MODE_EXPERT);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_expert_search, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bd = getArguments();
		if (bd != null) {
			trainId = bd.getString("id");
			if (trainId == null) {
				trainId = "";
			}
			mode = bd.getInt(ARGS_MODE, MODE_NORMAL);
		}
		setTitle(R.string.train_member);
		setLeftBack();
		// The shared search layout is reused: its pager, search row and description block are
		// hidden and only the listSearch list is shown.
		setMenu(0);

		getView().findViewById(R.id.contentViewPagerSearch).setVisibility(
				View.GONE);
		getView().findViewById(R.id.searchLinear).setVisibility(View.GONE);

		contactLinear = (LinearLayout) getView().findViewById(R.id.discription);
		contactLinear.setVisibility(View.GONE);

		// mEditLayout is declared further down, next to onClick; the back icon inside it is hidden
		// here.
		mEditLayout = (LinearLayout) getView().findViewById(R.id.editLayout);
		mEditLayout.findViewById(R.id.back).setVisibility(View.GONE); // 隐藏返回图标

		mName = (EditText) getView().findViewById(R.id.edit);
		mName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				temp = s;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit refilters the already loaded contacts and issues no new request; a
				// cleared box shows everyone again.
				addToList(s.toString(), 0);
			}
		});

		mList = (XRecyclerView) getView().findViewById(R.id.listSearch);
		mList.setVisibility(View.VISIBLE);
		// Pull-to-refresh is off, so onRefresh only closes the loading state.
		mList.setRefreshEnable(false);
		mAdapter = new ContactsAdapter();
		mList.setAdapter(mAdapter);
		mList.setmIXListViewListener(mAdapter);

		// Starts the member request; the list stays as it is until OnUpdateDataFinish rebuilds
		// itemList.
		mAdapter.loadata();
	}

	@Override
	public void onDestroyView() {
		if (mList != null) {
			unregisterForContextMenu(mList);
			mList.setAdapter(null);
			mList = null;
		}
		super.onDestroyView();

		// mContacts is cancelled after the base class tears down the view.
		if (mContacts != null)
			mContacts.Cancel();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// 标题栏自带搜索框
	LinearLayout mEditLayout;

	@Override
	public void onClick(View v) {
		// 隐藏输入法
		CMGlobal.HideIME(getActivity(), mName);

		String sKey = mName.getText().toString().trim();

		if (sKey.length() == 0) {
			toastShow(R.string.search_empty);
			return;
		}
	}

	private class ContactsAdapter extends
			RecyclerView.Adapter<ViewHolder>
			implements XRecyclerView.IXListViewListener {

		public String key = null;

		public void loadata() {
			mContacts.RequestTrainList(trainId);
			// The redraw here still shows the old itemList, which is null and empty on the first
			// load.
			notifyDataSetChanged();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_groupmember, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			TContactsItem item = (TContactsItem) getItem(position);

			holder.imageView.setImageURI(Uri.parse(item.GetIcon()), getActivity());
			holder.memberName.setText(Utils.splitFromFullname(item.GetName()));

			// A GetIsManager value of 5 or 2 shows the groupmanager label; any other value hides
			// the label. The button is hidden in both cases.
			if (item.GetIsManager() == 5
					|| item.GetIsManager() == 2) {
				holder.identity.setText(getString(R.string.groupmanager));
				holder.identity.setVisibility(View.VISIBLE);
				holder.memberButton.setVisibility(View.GONE);
			} else {
				holder.identity.setVisibility(View.GONE);
				holder.memberButton.setVisibility(View.GONE);
				holder.identity.setVisibility(View.GONE);
			}

			// 不给点击自己
			if (!item.GetJid().equals(XmppConnection.getInstance().getMe())) {
				// A row whose Jid equals the current user's own gets no click handler, so the user
				// cannot open themself.
				holder.itemView
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The item is read again by the position captured at bind time, so
								// the tap uses whatever itemList holds at that index when tapped.
								TContactsItem item = (TContactsItem) getItem(position);
								if (mode == MODE_NORMAL) {
									CMPersonInfoFragment f = CMPersonInfoFragment
											.newInstance(item.GetJid(), false);
									((BaseActivity) getActivity())
											.PushFragmentToDetails(f);
								} else if (mode == MODE_EXPERT) {
									// The name and ID go into a Bundle stored under the "name"
									// extra, returned with RESULT_OK before this fragment
									// finishes.
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putString("expertName", Utils
											.splitFromFullname(item.GetName()));
									bundle.putString("expertId", item.GetID());
									intent.putExtra("name", bundle);
									((BaseActivity) getActivity())
											.setFragmentResult(
													Activity.RESULT_OK, intent);
									finish();
								}
							}
						});
			} else {
				// Recycled holders may still carry a listener from another row, so it is cleared
				// explicitly for the user's own row.
				holder.itemView.setOnClickListener(null);
			}
		}

		@Override
		public int getItemCount() {
			return itemList == null ? 0 : itemList.size();
		}

		public Object getItem(int position) {
			// Returns null while no filtering has run, but getItemCount is 0 then, so binding does
			// not reach this.
			return itemList == null ? null : itemList.get(position);
		}

		@Override
		public void onRefresh() {
			// Refresh is disabled in onActivityCreated, so this only ends the loading state with
			// code 0.
			mList.finishLoad(0);
		}

		@Override
		public void onLoadMore() {
			// The wait indicator appears only when a further page was actually requested;
			// OnUpdateDataFinish dismisses it.
			if (mContacts.RequestMore()) {
				startWait();
			}
		}

		@Override
		public boolean hasMore() {
			// Paging stops while a search key is set, so filtered results never trigger load-more;
			// an empty key allows it until CMContacts reports its end.
			return mContacts != null && !mContacts.IsEnd() && TextUtils.isEmpty(key);
		}

	}

	public static class ViewHolder extends XRecyclerView.ViewHolder {
		SimpleDraweeView imageView;
		TextView memberName;
		TextView identity;
		Button memberButton;

		public ViewHolder(View itemView) {
			super(itemView);
			// Each child view is looked up through WebImageCache.get with the row view and its id.
			imageView = (SimpleDraweeView) WebImageCache.get(itemView,
					R.id.memberimageview);
			memberName = (TextView) WebImageCache.get(itemView,
					R.id.membername);
			identity = (TextView) WebImageCache.get(itemView, R.id.identity);
			memberButton = (Button) WebImageCache.get(itemView,
					R.id.memberbutton);

		}
	}

	private Comparator<TContactsItem> mCompar = new Comparator<TContactsItem>() {

		@Override
		public int compare(TContactsItem lhs, TContactsItem rhs) {

			// Sorts by GetIsManager descending: values 0, 5 and 2 come out as 5, 2, 0.
			// Collections.sort is stable, so equal values keep their loaded order.
			return lhs.GetIsManager() > rhs.GetIsManager() ? -1 : lhs
					.GetIsManager() < rhs.GetIsManager() ? 1 : 0;
		}
	};

	@Override
	public void OnUpdateDataFinish(int Result) {
		cancelWait();
		if (getView() != null) {
			// Only result codes 0 and 4 rebuild the list; other codes leave itemList as it was but
			// still end loading and show a message.
			if (Result == 0
					|| Result == 4) {
				// Rebuilds with the key currently in the search box.
				addToList(mName.getText().toString(), Result);
				mAdapter.notifyDataSetChanged();
			}
			mList.finishLoad(Result);
			showCallbackMsg(Result);
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	/**
	 * 包括对关键字的搜索
	 */
	private void addToList(String edit, int result) {
		if (itemList == null) {
			itemList = new ArrayList<TContactsItem>();
		}
		itemList.clear();
		// Rebuilds from scratch on each call: the list is cleared, then every loaded contact is
		// tested against the key.
		final int count = mContacts == null ? 0 : mContacts.size();
		for (int i = 0; i < count; i++) {
			final TContactsItem item = mContacts.get(i);
			// A null or empty key keeps every member.
			if (edit == null || edit.equals("")) {
				itemList.add(item);
			} else {
				// The match is a case-sensitive substring of the split name: "an" matches "Dan"
				// but not "ANN".
				if (Utils.splitFromFullname(item.GetName()).contains(edit)) {
					itemList.add(item);
				}
			}
		}

		// The sort runs after filtering, so managers stay at the top of search results too.
		Collections.sort(itemList, mCompar);

		// Storing the key here is what hasMore checks to turn paging off during a search.
		mAdapter.key = edit;
		mAdapter.notifyDataSetChanged();
		// Called on every keystroke with result 0, and from OnUpdateDataFinish with the actual
		// result code.
		mList.finishLoad(result);
	}

}
