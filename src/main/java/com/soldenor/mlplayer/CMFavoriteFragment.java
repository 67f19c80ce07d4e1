/*
 * Shows the user's favorites in a pull-to-refresh list backed by the shared CMFavorites instance.
 * When the activity is created, the adapter is attached as the list's refresh listener, and a
 * posted refresh calls LoadData, which asks CMFavorites to request its list. The fragment
 * registers itself as the update listener in onResume, then gets OnUpdateDataFinish and ends the
 * list's loading state. A long press stores the row position in the adapter. The context menu
 * built for that row either opens the item or removes it from favorites, using that stored
 * position.
 */
package com.soldenor.mlplayer;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.zyhy.R;

public class CMFavoriteFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener {

	private FavoriteAdapter mFavoriteAdapter = null;
	private XRecyclerView mlistView = null;

	/**
	 * Item ids for the two context menu entries; onContextItemSelected matches on them.
	 */
	private final static int CMD_SET = 1;
	private final static int CMD_DEL = 2;

	public CMFavoriteFragment() {
	}

	public static CMFavoriteFragment newInstance(String title) {
		CMFavoriteFragment f = new CMFavoriteFragment();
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
		setMenu(0);

		CMFavorites.GetInstance();
		// The adapter outlives the view, since onDestroyView clears only the list, so a new one is
		// built only the first time.
		if (mFavoriteAdapter == null) {
			mFavoriteAdapter = new FavoriteAdapter();
		}
	
		getEmptyLayout(EmptyType.Empty);
		
		mlistView = ((XRecyclerView)getView().findViewById(R.id.list));
		mlistView.setmIXListViewListener(mFavoriteAdapter);
		mlistView.setAdapter(mFavoriteAdapter);

		// The refresh is posted so it runs after the list is attached. The getView check skips it
		// if the view was destroyed before the runnable ran.
		mlistView.post(new Runnable() {
			@Override
			public void run() {
				if(getView() != null){
					mlistView.refreshData();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Cancels any request still running before registering this fragment as the listener, then
		// passes 0 to finishLoad to close the list's loading state.
		if (mFavoriteAdapter != null) {
			if (CMFavorites.GetInstance().IsRunning()) {
				CMFavorites.GetInstance().Cancel();
			}
			CMFavorites.GetInstance().SetListener(this);
			mlistView.finishLoad(0);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Clears the listener so CMFavorites has no reference back to this fragment once it is
		// destroyed.
		CMFavorites.GetInstance().SetListener(null);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Detaches the retained adapter from the list before the view goes away. mlistView is then
		// null, which is why OnUpdateDataFinish checks getView first.
		if(mlistView != null){
			mlistView.setAdapter(null);
			mlistView = null;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(Menu.NONE, CMD_SET, Menu.NONE, R.string.open);
		menu.add(Menu.NONE, CMD_DEL, Menu.NONE, R.string.cancel_fav);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		CMFavorites fv = CMFavorites.GetInstance();
		if (fv == null) {
			return false;
		}

		// position is the row last long-pressed, set by the adapter's long-click listener and
		// starting at -1. The item is looked up from that stored index, not from menuInfo.
		TBrowserItem pItem = (TBrowserItem)mFavoriteAdapter.getItem(mFavoriteAdapter.position);

		if (item.getItemId() == CMD_SET) {
			CMGlobal.getInstance().NavgateItem(getActivity(), (TBrowserItem)mFavoriteAdapter.getItem(mFavoriteAdapter.position), -1);
		} else if (item.getItemId() == CMD_DEL) {
			CMFavorites.GetInstance().SetListener(this);
			// The row is removed from the display before ToggleFavorite is called with the item's
			// id. The listener is set again so the finish callback reaches this fragment.
			mFavoriteAdapter.notifyItemRemoved(mFavoriteAdapter.position);
			CMFavorites.GetInstance().ToggleFavorite(pItem.GetID(), true);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	/**
	 * Runs when a CMFavorites request ends. Result goes to finishLoad and showCallbackMsg only
	 * while the view exists, because mlistView is null after onDestroyView.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() != null) {
			mlistView.finishLoad(Result);
			showCallbackMsg(Result);
		}
	}

	/**
	 * Holds one row's views. It registers the fragment as the row's context-menu creator, so a
	 * long press opens the menu built in onCreateContextMenu. Clicks and long clicks go through
	 * the listeners passed in.
	 */
	public class ViewHolder extends XRecyclerView.ViewHolder {
		TextView titlename;
		TextView textdate;
		SimpleDraweeView imageView;

		public ViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener, XRecyclerView.OnItemLongClickListener onItemLongClickListener) {
			super(itemView);

			titlename = (TextView) itemView.findViewById(R.id.textname);
			textdate = (TextView) itemView.findViewById(R.id.textdate);
			imageView = (SimpleDraweeView) itemView.findViewById(R.id.course_imageview);
			itemView.setOnCreateContextMenuListener(CMFavoriteFragment.this);

			this.onItemClickListener = onItemClickListener;
			this.onItemLongClickListener = onItemLongClickListener;
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}
	}

	/**
	 * Reads rows straight from the CMFavorites instance and acts as the list's refresh listener.
	 * mContenthandler is null until LoadData first runs, so getItemCount returns 0 until then.
	 */
	public class FavoriteAdapter extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener{

		CMFavorites mContenthandler = null;
		int position = -1;// 用于记录长按选中的item

		XRecyclerView.OnItemClickListener onItemClickListener = null;
		XRecyclerView.OnItemLongClickListener onItemLongClickListener = null;

		public FavoriteAdapter() {
			onItemClickListener = new XRecyclerView.OnItemClickListener() {
				@Override
				public void onItemClick(View v, int position) {
					CMGlobal.getInstance().NavgateItem(v.getContext(), (TBrowserItem) getItem(position), -1);
				}
			};

			onItemLongClickListener = new XRecyclerView.OnItemLongClickListener() {
				@Override
				public void onItemLongClick(View v, int position) {
					// Saves the pressed row so the fragment's context menu handler knows which
					// item to act on.
					FavoriteAdapter.this.position = position;
				}
			};
		}

		public void LoadData() {
			mContenthandler = CMFavorites.GetInstance();
			mContenthandler.RequestList();
		}

		@Override
		public int getItemCount() {
			return mContenthandler == null ? 0 : mContenthandler.size();
		}

		public Object getItem(int position) {
			return mContenthandler.get(position);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_course_favorite, parent, false);
			return new ViewHolder(v, onItemClickListener, onItemLongClickListener);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			TBrowserItem item = (TBrowserItem) getItem(position);
			holder.titlename.setText(item.GetTitle());

			// A missing or empty favorite date shows the examjustnow text instead.
			String favDate = item.GetFavoritedate();
			if (favDate == null || favDate.length() == 0) {
				favDate = getString(R.string.examjustnow);
			}

			holder.textdate.setText(favDate);
			holder.imageView.setImageURI(Uri.parse(item.GetImage()), holder.itemView.getContext());
		}

		/**
		 * There is no paging: the whole list comes from one RequestList call, so onLoadMore does
		 * nothing.
		 */
		@Override
		public boolean hasMore() {
			return false;
		}

		@Override
		public void onRefresh() {
			LoadData();
		}

		@Override
		public void onLoadMore() {
		}

	}
}
