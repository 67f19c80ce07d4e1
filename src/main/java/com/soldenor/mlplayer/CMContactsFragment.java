/*
 * Lists contacts from a CMContacts store. It shows recent contacts first, then runs a search as
 * the user types, presses the search button or uses the keyboard action. Results come back through
 * OnUpdateDataFinish, which clears the wait state, re-enables the button, ends the list's load
 * state and redraws rows for result 0 or 4. A long press records the row so the context menu can
 * call or text that contact. A tap acts according to mSelectMode: it opens person info, returns
 * name and ID as a fragment result, or returns only the ID.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.business.CMContacts;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TContactsItem;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.ui.ClearEditText;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

public class CMContactsFragment extends BaseFragment implements View.OnClickListener, IMCommon.IMUpdateDataListener {

	/**
	 * Context menu item IDs; onContextItemSelected compares the chosen item's ID against these to
	 * choose between calling and messaging.
	 */
	private final static int CMD_PHONE = Menu.FIRST;// 电话号码
	private final static int CMD_SHORTMSG = Menu.FIRST + 1;// 短信输入

	/**
	 * Shared by the fragment and its adapter, which reads rows straight from it; it gets this
	 * fragment as listener, so its results arrive in OnUpdateDataFinish.
	 */
	private CMContacts mContacts = new CMContacts(this);

	private ContactsAdapter mAdapter = null;
	private XRecyclerView mList = null;

	private Button mBut = null;

	private ClearEditText mName = null;

	LinearLayout mEditLayout;

	private LinearLayout contactLinear = null;

	/**
	 * Read from the "selectmode" argument: 0 opens the person's info, 1 returns expert name and
	 * ID, 2 returns only the ID.
	 */
	private int mSelectMode = 0;
	private String mTitle = null;
	private Bundle bd;

	/**
	 * The mode is written into the caller's own bundle, so bd must not be null and the caller's
	 * bundle is changed.
	 */
	public static CMContactsFragment newInstance(Bundle bd, int mode) {
		CMContactsFragment f = new CMContactsFragment();
		bd.putInt("selectmode", mode);
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ui_expert_search, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bd = getArguments();
		if (bd != null) {
			// A missing key falls back to mode 0, the same as having no arguments at all.
			mSelectMode = bd.getInt("selectmode", 0);
			mTitle = getArguments().getString("title");
		} else {
			mSelectMode = 0;
		}

		// Mode 1 always gets the ask-expert title; other modes use the "title" argument and fall
		// back to the contacts title when it is null or empty.
		if (mSelectMode == 1) {
			setTitle(R.string.askexpert);
		} else {
			if (mTitle == null || mTitle.length() == 0)
				setTitle(R.string.contacts);
			else
				setTitle(mTitle);
		}
		setLeftBack();
		setMenu(0);

		// The shared search layout's pager and search row are hidden; only the description block,
		// edit box and list are used here.
		getView().findViewById(R.id.contentViewPagerSearch).setVisibility(View.GONE);
		getView().findViewById(R.id.searchLinear).setVisibility(View.GONE);

		contactLinear = (LinearLayout) getView().findViewById(R.id.discription);
		contactLinear.setVisibility(View.VISIBLE);

		mEditLayout = (LinearLayout) getView().findViewById(R.id.editLayout);
		getView().findViewById(R.id.back).setVisibility(View.GONE);

		mName = (ClearEditText) getView().findViewById(R.id.edit);

		// The keyboard action behaves like the search button: empty trimmed text only shows a
		// toast, otherwise the button stays disabled until OnUpdateDataFinish. Returning true
		// consumes the event.
		mName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				CMGlobal.HideIME(getActivity(), mName);
				String sKey = mName.getText().toString().trim();
				if (sKey.length() == 0) {
					toastShow(R.string.search_empty);
				} else {
					mBut.setEnabled(false);
					RequestSearch();
				}

				return true;
			}
		});

		// Live search: onTextChanged stores the text in temp before afterTextChanged runs. Empty
		// text reloads recent contacts and shows the description again, and any other text starts
		// a quick search.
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
				if (s.length() == 0) {
					mAdapter.loadata();
					contactLinear.setVisibility(View.VISIBLE);
				} else {
					QuikeRequestSearch();
				}

			}
		});

		mList = (XRecyclerView) getView().findViewById(R.id.listSearch);
		mList.setVisibility(View.VISIBLE);
		// Pull-to-refresh is off; the list only pages through the adapter's onLoadMore and
		// hasMore.
		mList.setRefreshEnable(false);
		mAdapter = new ContactsAdapter();
		mList.setAdapter(mAdapter);
		mList.setmIXListViewListener(mAdapter);
		// The list starts out with recent contacts.
		mAdapter.loadata();

		mBut = (Button) getView().findViewById(R.id.Btnsearch);
		mBut.setOnClickListener(this);

	}

	@Override
	public void onDestroyView() {
		// The context menu is unregistered and the adapter detached before super, and Cancel then
		// stops any pending contacts request once the view is gone.
		if (mList != null) {
			unregisterForContextMenu(mList);
			mList.setAdapter(null);
			mList = null;
		}

		super.onDestroyView();
		if (mContacts != null) {
			mContacts.Cancel();
		}
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		CMGlobal.HideIME(getActivity(), mName);
		String sKey = mName.getText().toString().trim();
		if (sKey.length() == 0) {
			toastShow(R.string.search_empty);
		} else {
			mBut.setEnabled(false);
			RequestSearch();
		}
	}

	/**
	 * Searches with the trimmed text, while QuikeRequestSearch sends the untrimmed temp and also
	 * shows the wait indicator.
	 */
	private void RequestSearch() {
		String sKey = mName.getText().toString().trim();
		mContacts.QuickSearch(sKey);
		contactLinear.setVisibility(View.GONE);

		CMGlobal.HideIME(getActivity(), mName);
	}

	private CharSequence temp;

	private void QuikeRequestSearch() {
		// The wait started here is ended by cancelWait in OnUpdateDataFinish.
		startWait();
		mContacts.QuickSearch(temp.toString());
		contactLinear.setVisibility(View.GONE);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// A result that arrives after the view is destroyed is dropped; mList is null by then.
		if (getView() != null) {
			cancelWait();
			mBut.setEnabled(true);

			// The result code goes to the list so it can end its load-more state.
			mList.finishLoad(Result);

			// Only codes 0 and 4 redraw rows; every code, including these, is passed to
			// showCallbackMsg.
			if (Result == 0 || Result == 4) {
				mAdapter.notifyDataSetChanged();
			}
			showCallbackMsg(Result);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CMD_PHONE, 0, R.string.makecall);
		menu.add(0, CMD_SHORTMSG, 0, R.string.sendmsg);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row comes from the long-press listener, which runs before the menu opens; the null
		// check skips everything when get returns no item.
		TContactsItem adr = mContacts.get(mAdapter.position);
		if (adr != null) {
			String sPhone = adr.GetPhonenumber();
			String sMobile = adr.GetMobilenumber();
			// The landline number wins when both are present. With an empty landline and a
			// non-empty mobile, both call and message use the mobile number.
			if (sPhone.length() <= 0 && sMobile.length() <= 0) {
				toastShow(R.string.nophonenumber);
			} else {
				if (item.getItemId() == CMD_PHONE) {
					if (sPhone.length() > 0) {
						CMGlobal.getInstance().MakeCall(getActivity(), sPhone);
					} else {
						CMGlobal.getInstance().MakeCall(getActivity(), sMobile);
					}
				} else if (item.getItemId() == CMD_SHORTMSG) {
					if (sPhone.length() > 0) {
						CMGlobal.getInstance().OpenSMSG(getActivity(), sPhone);
					} else {
						CMGlobal.getInstance().OpenSMSG(getActivity(), sMobile);
					}
				}
			}
		}
		return super.onContextItemSelected(item);
	}

	public class ContactsAdapter extends RecyclerView.Adapter<ViewHolder> implements
			XRecyclerView.IXListViewListener {

		/**
		 * Row last long-pressed; it stays -1 until the first long press.
		 */
		public int position = -1;

		/**
		 * Loading is asynchronous; the rows appear when OnUpdateDataFinish notifies the adapter.
		 */
		public void loadata() {
			mContacts.getRecentContacts();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_contact, parent, false);

			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			TContactsItem item = mContacts.get(position);

			// 设置图片
			holder.image.setImageURI(Uri.parse(item.GetIcon()), getActivity());

			// 设置名字
			holder.name.setText(Utils.splitFromFullname(item.GetName()));

			// 设置电话
			holder.phone.setText(item.GetMobilenumber());

			// 设置单位科室
			holder.org.setText(item.GetOrg() + " " + item.GetDep());

			// 设置长按菜单监听器
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// getAdapterPosition gives the row's current index even if the bound position
					// is stale. Returning false lets the long press go on to open the context
					// menu.
					ContactsAdapter.this.position = holder.getAdapterPosition();
					return false;
				}
			});

		}

		@Override
		public int getItemCount() {
			return mContacts == null ? 0 : mContacts.size();
		}

		@Override
		public void onRefresh() {
		}

		@Override
		public void onLoadMore() {
			mBut.setEnabled(false);
			// The button is re-enabled in OnUpdateDataFinish whether or not RequestMore started a
			// request.
			if (mContacts.RequestMore()) {
			}
		}

		@Override
		public boolean hasMore() {
			// XRecyclerView offers load-more only while the store does not report its end.
			return mContacts == null ? false : !mContacts.IsEnd();
		}
	}

	/**
	 * Each row registers the fragment as its context menu listener and handles taps according to
	 * mSelectMode.
	 */
	public class ViewHolder extends XRecyclerView.ViewHolder {

		public SimpleDraweeView image;
		public TextView name;
		public TextView phone;
		public TextView org;

		public ViewHolder(View itemView) {
			super(itemView);

			image = (SimpleDraweeView) itemView.findViewById(R.id.leftimage);
			name = (TextView) itemView.findViewById(R.id.name);
			phone = (TextView) itemView.findViewById(R.id.phone);
			org = (TextView) itemView.findViewById(R.id.org_dep);

			itemView.setOnCreateContextMenuListener(CMContactsFragment.this);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TContactsItem item = mContacts.get(getAdapterPosition());
					if (item != null) {
						switch (mSelectMode) {
						// Mode 0 opens the contact's info as a dialog fragment, keyed by JID.
						case 0: {
							CMPersonInfoFragment fragment = CMPersonInfoFragment.newInstance(item.GetJid(), false);
							((BaseActivity) getActivity()).ShowDialogFragment(fragment);
						}
							break;
						case 1: {
							// Mode 1 saves the pick as a recent contact, then returns a bundle
							// under "name" with "expertName" and "expertId" and closes.
							mContacts.addRecentContact(item);

							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putString("expertName", Utils.splitFromFullname(item.GetName()));
							bundle.putString("expertId", item.GetID());

							intent.putExtra("name", bundle);
							((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK, intent);
							finish();
						}
							break;
						// Mode 2 returns only the contact's ID under "id" and closes.
						case 2:
							Intent data = new Intent();
							data.putExtra("id", item.GetID());
							((BaseActivity) getActivity()).setFragmentResult(Activity.RESULT_OK, data);
							finish();
							break;
						}
					}
				}
			});

		}
	}
}
