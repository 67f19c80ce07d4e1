/*
 * Shows popup menu rows in a vertical RecyclerView, each row a text label with an optional left
 * icon. Rows come either from an array resource of string ids, given icons by a fixed switch, or
 * from a caller's list of PopItem. Every view holder gets the one click listener passed to the
 * constructor, and each item's isSelected flag is copied onto its row when bound.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.List;

public class PopAdapterRight extends RecyclerView.Adapter<PopAdapterRight.ViewHolder> {
	
	List<PopItem> mList = null;
	
	private XRecyclerView.OnItemClickListener onItemClickListener = null;
	
	/**
	 * Menu row data: a non-null title is used before titleId when binding, and an id of 0 means no
	 * text resource or no icon.
	 */
	public static class PopItem {
		public int titleId = 0;
		public int iconId = 0;
		public String title;
		public boolean isSelected = false;
	}
	
	public PopAdapterRight(Context cxt, int menuId, RecyclerView recyclerView 
			, XRecyclerView.OnItemClickListener onItemClickListener) {
		
		// Only sets the layout manager and divider; the caller still has to attach this adapter to
		// the RecyclerView.
		initRecyclerView(cxt, recyclerView);
		mList = new ArrayList<PopItem>();
		
		TypedArray ta = cxt.getResources().obtainTypedArray(menuId);
		int len = ta.length();
		for (int i = 0; i < len; ++i) {
			PopItem item = new PopItem();
			// Each array entry is read as a string resource id; an entry that is not a resource
			// reference gives 0, so the row's text is never set.
			item.titleId = ta.getResourceId(i, 0);
			
			// Known titles get an icon, with search and selectgroup sharing one; any other title
			// keeps iconId 0 and is bound with no icon.
			switch (item.titleId) {
			case R.string.myqa:
				item.iconId = R.drawable.pop_ic_qa_my;
				break;
			case R.string.qaask:
				item.iconId = R.drawable.pop_ic_qaask;
				break;
			case R.string.search:
			case R.string.selectgroup:
				item.iconId = R.drawable.pop_ic_qasearch;
				break;
			case R.string.creategroup:
				item.iconId = R.drawable.pop_ic_create;
				break;
			default:
				break;
			}
			mList.add(item);
		}
		
		ta.recycle();
		this.onItemClickListener = onItemClickListener;
	}
	
	public PopAdapterRight(Context cxt, List<PopItem> items, RecyclerView recyclerView
			, XRecyclerView.OnItemClickListener onItemClickListener) {
		this.mList = items;
		this.onItemClickListener = onItemClickListener;
		initRecyclerView(cxt, recyclerView);
	}
	
	private void initRecyclerView(Context cxt, RecyclerView recyclerView) {
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(cxt, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		
		recyclerView.addItemDecoration(new DividerItemDecoration(cxt, 1, false, false));
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.li_poptext, parent, false);
		return new ViewHolder(v, onItemClickListener);
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		PopItem item = mList.get(position);
		
		// If both title and titleId are unset the text is left alone, so a reused holder keeps the
		// text of the row it showed before.
		if (item.title != null) {
			holder.textTitle.setText(item.title);
		} else if (item.titleId != 0){
			holder.textTitle.setText(holder.itemView.getContext().getString(item.titleId));
		}
		if (item.iconId != 0) {
			holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0);
		} else {
			// Cleared explicitly because holders are recycled and may still carry another row's
			// icon.
			holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		// The row's selected state follows the item, so any state-dependent styling in the row
		// layout tracks isSelected.
		holder.textTitle.setSelected(item.isSelected);
	}
	
	@Override
	public int getItemCount() {
		return mList.size();
	}
	
	/**
	 * Returns the PopItem typed as Object, so callers must cast it back.
	 */
	public Object getItem(int position) {
		return mList.get(position);
	}
	
	public static class ViewHolder extends XRecyclerView.ViewHolder {
		TextView textTitle;
		public ViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
			super(itemView);
			textTitle = (TextView) itemView.findViewById(R.id.itemtextview);
			// Every row shares the adapter's one listener; a null listener is passed through
			// unchanged.
			setOnItemClickListener(onItemClickListener);
		}
	}
}
