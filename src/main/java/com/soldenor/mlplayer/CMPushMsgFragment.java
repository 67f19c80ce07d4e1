/*
 * Shows the push-message list held by the shared CMPushMsg singleton in an XRecyclerView and lets
 * the user open, delete or clear messages. PushMsgAdapter registers itself as the singleton's
 * listener, so pull-to-refresh goes through LoadFromDB, paging goes through LoadMore, and
 * completion arrives in OnUpdateDataFinish. OnUpdateDataFinish ends the list's loading state and
 * shows the clear menu only when items exist. onResume re-attaches the adapter as listener and
 * onPause detaches it, so callbacks only arrive while the fragment is in front. A long-press
 * records the row position, and the context-menu delete later removes the item at that stored
 * position.
 */
package com.soldenor.mlplayer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMPushMsg;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TPushItem;
import com.soldenor.mlplayer.phone.PushMessageUtils;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.util.Date;

public class CMPushMsgFragment extends BaseFragment {

	/**
	 * Created once in onActivityCreated if still null, so the same adapter and its listener
	 * registration survive a view being rebuilt.
	 */
	private PushMsgAdapter mPushMsgAdapter = null;

	private XRecyclerView mlistView = null;

	/**
	 * Item ids for the row context menu, counted up from Menu.FIRST; onContextItemSelected
	 * compares the chosen item against them.
	 */
	private static final int CMD_SET = Menu.FIRST;
	private static final int CMD_DEL = Menu.FIRST + 1;

	/**
	 * The title goes into the arguments Bundle under "title", which onActivityCreated reads back
	 * to set the toolbar title.
	 */
	public static CMPushMsgFragment newInstance(String title) {
		CMPushMsgFragment f = new CMPushMsgFragment();
		Bundle b = new Bundle();
		b.putString("title", title);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_list, container, false);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle extras = getArguments();
		if (extras != null) {
			setTitle(extras.getString("title"));
		}

		setLeftBack();
		// Starts with menu resource 0; OnUpdateDataFinish switches to menu_clear once a load ends
		// with at least one item.
		setMenu(0);

		if (mPushMsgAdapter == null) {
			mPushMsgAdapter = new PushMsgAdapter();
		}
		getEmptyLayout(BaseFragment.EmptyType.Empty);
		mlistView = (XRecyclerView) getView().findViewById(R.id.list);
		mlistView.setAdapter(mPushMsgAdapter);
		mlistView.setmIXListViewListener(mPushMsgAdapter);
		// Posted so the first refresh runs after the view is attached; the null check covers
		// onDestroyView having cleared mlistView before the runnable ran.
		mlistView.post(new Runnable() {
			@Override
			public void run() {
				if (mlistView != null) {
					mlistView.refreshData();
				}
			}
		});

		// The only menu item is clear, so any click asks for confirmation and then calls
		// ClearCache on the singleton.
		setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DialogUtils
						.createAlertDialog(getActivity())
						.setMessage(R.string.clear_pushmsg)
						.setPositiveButton(R.string.empty,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										CMPushMsg.GetInstance().ClearCache();
									}
								}).setNegativeButton(R.string.cancel, null)
						.create().show();
				return true;
			}
		});
	}

	public class PushMsgAdapter extends RecyclerView.Adapter<ViewHolder>
			implements XRecyclerView.IXListViewListener,
			IMCommon.IMUpdateDataListener {

		/**
		 * Points at the CMPushMsg singleton; position holds the last long-pressed row and stays -1
		 * until a long-press happens.
		 */
		CMPushMsg mContenthandler = null;
		int position = -1;

		XRecyclerView.OnItemClickListener onItemClickListener = null;
		XRecyclerView.OnItemLongClickListener onItemLongClickListener = null;

		public PushMsgAdapter() {
			super();

			onItemClickListener = new XRecyclerView.OnItemClickListener() {
				@Override
				public void onItemClick(View v, int position) {
					// Marks the item read both on the object and in the store, then builds a
					// command Bundle; "notice" command types only redraw the list so the read
					// marker updates, while every other type is passed to HandleCommand with the
					// activity.
					TPushItem item = mContenthandler.get(position);
					item.SetIsRead(true);
					CMPushMsg.GetInstance().SetMsgRead(item.GetID());
					Bundle bundle = PushMessageUtils.GetBundle(item);
					String type = bundle.getString("cmdtype");
					if (!TextUtils.isEmpty(type) && type.contains("notice")) {
						notifyDataSetChanged();
					} else {
						PushMessageUtils.HandleCommand(bundle, getActivity());
					}
				}
			};

			onItemLongClickListener = new XRecyclerView.OnItemLongClickListener() {
				@Override
				public void onItemLongClick(View v, int position) {
					PushMsgAdapter.this.position = position;
				}
			};
			mContenthandler = CMPushMsg.GetInstance();
			mContenthandler.SetListener(this);
		}

		@Override
		public int getItemCount() {
			// Reports zero rows while no handler is set.
			return mContenthandler == null ? 0 : mContenthandler.size();
		}

		/**
		 * Calls Refresh on each item before returning it, so every bind refreshes the item it
		 * shows.
		 */
		public TPushItem getItem(int position) {
			TPushItem item = mContenthandler.get(position);
			mContenthandler.Refresh(item);
			return item;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View v = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.li_pushmsg, parent, false);

			return new ViewHolder(v, onItemClickListener,
					onItemLongClickListener);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			TPushItem item = getItem(position);
			holder.textMsg.setText(item.GetMsg());
			holder.textRead.setSelected(item.GetIsRead());
			// The publish date is stored as a string of epoch milliseconds; Long.parseLong throws
			// NumberFormatException if it is not numeric.
			holder.textDate.setText(Utils.timeShowCompareNowMain(new Date(Long
					.parseLong(item.GetPubDate())), holder.itemView.getContext()));
		}

		@Override
		public void onRefresh() {
			mContenthandler.LoadFromDB();
		}

		@Override
		public void onLoadMore() {
			mContenthandler.LoadMore();
		}

		@Override
		public boolean hasMore() {
			return !mContenthandler.IsEnd();
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// A null view means the fragment's view is gone and mlistView may already be null, so
			// the result is dropped.
			if (getView() == null) {
				return;
			}
			mlistView.finishLoad(Result);
			// Toggles the clear menu on whether anything is left after the load.
			if (mPushMsgAdapter.getItemCount() == 0) {
				setMenu(0);
			} else {
				setMenu(R.menu.menu_clear);
			}
		}

	}

	/**
	 * Routes long-presses to the fragment's context menu and hands the adapter's click listeners
	 * to the base holder, which is passed itself as click and long-click listener.
	 */
	public class ViewHolder extends XRecyclerView.ViewHolder {
		TextView textRead;
		TextView textDate;
		TextView textMsg;

		public ViewHolder(View itemView,
				XRecyclerView.OnItemClickListener onItemClickListener,
				XRecyclerView.OnItemLongClickListener onItemLongClickListener) {
			super(itemView);
			textRead = (TextView) itemView.findViewById(R.id.unRead);
			textDate = (TextView) itemView.findViewById(R.id.textDate);
			textMsg = (TextView) itemView.findViewById(R.id.textMsg);

			itemView.setOnCreateContextMenuListener(CMPushMsgFragment.this);
			this.onItemClickListener = onItemClickListener;
			this.onItemLongClickListener = onItemLongClickListener;

			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mPushMsgAdapter != null) {
			// Re-registers because onPause cleared the listener; notifyDataSetChanged picks up
			// anything that changed while the fragment was paused.
			mPushMsgAdapter.mContenthandler.SetListener(mPushMsgAdapter);
			mPushMsgAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		if (mPushMsgAdapter != null) {
			// Detaches before pausing so data callbacks do not touch the view while it is not in
			// front.
			mPushMsgAdapter.mContenthandler.SetListener(null);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if (mlistView != null) {
			// Clearing the adapter and the field lets the posted refresh and OnUpdateDataFinish
			// see a null list and skip their work.
			mlistView.setAdapter(null);
			mlistView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Delete is the only entry offered in the row context menu.
		menu.add(0, CMD_DEL, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == CMD_SET) {
		} else if (item.getItemId() == CMD_DEL) {
			// Deletes by the position saved in onItemLongClick, which runs on the same long-press
			// that opens this menu.
			CMPushMsg.GetInstance().RemoveItem(mPushMsgAdapter.position);
		}

		return super.onContextItemSelected(item);

	}
}
