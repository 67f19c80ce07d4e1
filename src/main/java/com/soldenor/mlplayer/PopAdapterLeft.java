/*
 * Shows a list of strings in a vertical RecyclerView, using the left-aligned row layout. The row
 * at currIndex is marked selected, and row clicks go to the listener given at construction. The
 * constructor also sets the layout manager and adds a divider to the RecyclerView it receives, but
 * it does not attach itself as that view's adapter.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.zyhy.R;

import java.util.List;

public class PopAdapterLeft extends RecyclerView.Adapter<PopAdapterLeft.ViewHolder> {
    List<String> mList = null;
    /**
     * -1 means no row is selected. setCurrIndex does not refresh any rows, so the change shows
     * only after rows are bound again.
     */
    private int currIndex = -1;
    private XRecyclerView.OnItemClickListener onItemClickListener;

    public PopAdapterLeft(Context cxt, List<String> list, RecyclerView recyclerView, XRecyclerView.OnItemClickListener onItemClickListener){
        this.mList = list;
        this.onItemClickListener = onItemClickListener;

        initRecyclerView(cxt, recyclerView);
    }

    private void initRecyclerView(Context cxt, RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(cxt,LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(cxt, 1, false, false));
    }

    public void setCurrIndex(int currIndex) {
        this.currIndex = currIndex;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_poptext_left,parent,false);
        return new ViewHolder(v, onItemClickListener);
    }

    /**
     * Ids equal positions. RecyclerView uses them only when stable ids are enabled, which this
     * class does not do.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textTitle.setText(mList.get(position));
        // Selection is set on both branches because recycled holders would otherwise keep the
        // previous row's state.
        if (currIndex == position) {
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
    }

    /**
     * Holds the row's text view and forwards clicks to the adapter's listener.
     */
    public static class ViewHolder extends XRecyclerView.ViewHolder {
        TextView textTitle;

        public ViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener ) {
            super(itemView);
            textTitle = (TextView) itemView.findViewById(R.id.itemtextview);

            setOnItemClickListener(onItemClickListener);
        }
    }
}
