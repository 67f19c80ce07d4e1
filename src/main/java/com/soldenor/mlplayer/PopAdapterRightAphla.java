/*
 * Builds the same kind of popup menu list as PopAdapterRight and reuses its PopItem rows, but with
 * a different row layout and a different title-to-icon mapping. The RecyclerView gets only a
 * vertical layout manager and no divider decoration. Instead, each row holds its own separator
 * view, and binding hides it on the last position. Rows come from an array resource of string ids
 * or from a caller-supplied list, and every holder gets the listener given to the constructor.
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
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.List;

public class PopAdapterRightAphla extends RecyclerView.Adapter<PopAdapterRightAphla.ViewHolder> {

	/**
	 * The list constructor keeps the caller's list reference itself, so the caller's later edits
	 * show after a notify call.
	 */
	List<PopAdapterRight.PopItem> mList = null;
	
	private XRecyclerView.OnItemClickListener onItemClickListener = null;
	
	public PopAdapterRightAphla(Context cxt, int menuId, RecyclerView recyclerView 
			, XRecyclerView.OnItemClickListener onItemClickListener) {
		
		// Only sets the layout manager; the caller still has to attach this adapter to the
		// RecyclerView.
		initRecyclerView(cxt, recyclerView);
		mList = new ArrayList<PopAdapterRight.PopItem>();
		
		TypedArray ta = cxt.getResources().obtainTypedArray(menuId);
		int len = ta.length();
		for (int i = 0; i < len; ++i) {
			PopAdapterRight.PopItem item = new PopAdapterRight.PopItem();
			// An array entry that is not a resource reference yields 0, which matches no case
			// below and leaves the row without text or icon.
			item.titleId = ta.getResourceId(i, 0);
			
			// Each recognised question-and-answer title maps to its own icon; unlisted titles keep
			// iconId 0 and bind with no icon.
			switch (item.titleId) {
			case R.string.myqa_answer:
				item.iconId = R.drawable.pop_ic_qa_myanswer;
				break;
			case R.string.myqa_ask:
				item.iconId = R.drawable.pop_ic_qa_myask;
				break;
			case R.string.myqa_attention:
				item.iconId = R.drawable.pop_ic_qa_myattention;
				break;
			case R.string.qaask:
				item.iconId = R.drawable.pop_ic_qaask;
				break;
			case R.string.search:
				item.iconId = R.drawable.pop_ic_qasearch;
				break;
			case R.string.qa_reward:
				item.iconId = R.drawable.pop_ic_qa_reward;
				break;
			default:
				break;
			}
			mList.add(item);
		}
		
		ta.recycle();
		this.onItemClickListener = onItemClickListener;
	}
	
	public PopAdapterRightAphla(Context cxt, List<PopAdapterRight.PopItem> items, RecyclerView recyclerView
			, XRecyclerView.OnItemClickListener onItemClickListener) {
		this.mList = items;
		this.onItemClickListener = onItemClickListener;
		initRecyclerView(cxt, recyclerView);
	}
	
	private void initRecyclerView(Context cxt, RecyclerView recyclerView) {
		
		LinearLayoutManager layoutManager = new LinearLayoutManager(cxt, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.li_poptext_aphla, parent, false);
		return new ViewHolder(v, onItemClickListener);
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		PopAdapterRight.PopItem item = mList.get(position);
		
		if (item.title != null) {
			holder.textTitle.setText(item.title);
		} else if (item.titleId != 0){
			// With neither title nor titleId set, the TextView keeps whatever text a recycled
			// holder last showed.
			holder.textTitle.setText(holder.itemView.getContext().getString(item.titleId));
		}
		if (item.iconId != 0) {
			holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0);
		} else {
			// Reset explicitly because a recycled holder may still show the previous row's icon.
			holder.textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		// the last item has no separator line
		if (position == getItemCount() - 1) {
			holder.line.setVisibility(View.GONE);
		} else {
			// Must be restored to VISIBLE because a holder that once showed the last row can be
			// reused for an earlier position.
			holder.line.setVisibility(View.VISIBLE);
		}

		holder.textTitle.setSelected(item.isSelected);
	}
	
	@Override
	public int getItemCount() {
		return mList.size();
	}
	
	public Object getItem(int position) {
		return mList.get(position);
	}
	
	public static class ViewHolder extends XRecyclerView.ViewHolder {
		TextView textTitle;
		View line;
		public ViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
			super(itemView);
			textTitle = (TextView) itemView.findViewById(R.id.itemtextview);
			// The separator is looked up by id in li_poptext_aphla, so that layout must contain a
			// view with id line.
			line = itemView.findViewById(R.id.line);
			setOnItemClickListener(onItemClickListener);
		}
	}
}
