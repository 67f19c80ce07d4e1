/*
 * Shows the user's statistics as a grouped list inside an XRecyclerView. Once the activity is
 * created, the fragment builds a CMStatistic with itself as listener and registers the adapter
 * both as the list's adapter and as its refresh listener. It then posts the first refresh, and
 * onRefresh calls RequestMyStatistic. When the data arrives, OnUpdateDataFinish has the adapter
 * flatten each category into a header row followed by its item rows and ends the list's loading
 * state. There is no paging.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMCatItem;
import com.soldenor.mlplayer.business.CMItem;
import com.soldenor.mlplayer.business.CMStatistic;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TStatisticItem;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.List;

public class CMMyStatisticFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {

    private static final String ARGS_TITLE = "ARGS_TITLE";
    private String mTitle = null;
    private CMStatistic mStatistic = null;
    private XRecyclerView recyclerView = null;
    private StatisticAdapter mAdapter = null;

    public CMMyStatisticFragment() {
    }

    /**
     * The title must be supplied through this factory, because onCreate reads it from the
     * arguments without checking for a missing Bundle.
     */
    public static CMMyStatisticFragment newInstance(@NonNull String title) {
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        CMMyStatisticFragment fragment = new CMMyStatisticFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getArguments().getString(ARGS_TITLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ui_statistic, container, false);
        // Looked up here in onCreateView so that the list is ready when onActivityCreated
        // configures it.
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.list);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(mTitle);
        setLeftBack();
        mStatistic = new CMStatistic();
        mStatistic.SetListener(this);
        mAdapter = new StatisticAdapter(mStatistic);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setmIXListViewListener(mAdapter);
        // The default divider is removed; spacing between groups comes instead from header top
        // margins set in onBindViewHolder.
        recyclerView.removeItemDecoration();
        // Posted so the first load starts after this setup has returned. It runs through the
        // list's own refresh, for which the adapter was registered as listener just above.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null) {
                    recyclerView.refreshData();
                }
            }
        });
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // With the view still present, the flattened rows are rebuilt, the loading state ends with
        // the result code, and the result message is shown.
        if (getView() != null) {
            mAdapter.updateList();
            recyclerView.finishLoad(Result);
            showCallbackMsg(Result);
        }
    }

    /**
     * Works over a flattened copy held in mList, which stays empty until the first updateList, so
     * nothing shows before the first result.
     */
    public static class StatisticAdapter extends RecyclerView.Adapter<XRecyclerView.ViewHolder> implements XRecyclerView.IXListViewListener {

        private static final int VIEW_TYPE_HEAD = 1;
        private static final int VIEW_TYPE_NORMAL = 2;
        private CMStatistic mStatistic = null;
        private List<CMItem> mList = null;

        public StatisticAdapter(CMStatistic statistic) {
            mStatistic = statistic;
            mList = new ArrayList<>();
        }

        @Override
        public XRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            XRecyclerView.ViewHolder holder;
            // Any type other than the normal one gets the header layout.
            if (viewType == VIEW_TYPE_NORMAL) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_mystatistic, parent, false);
                holder = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_mystatistic_head, parent, false);
                holder = new HeadViewHolder(v);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(XRecyclerView.ViewHolder holder, int position) {
            // The holder class follows getItemViewType, so a plain ViewHolder position never holds
            // a CMCatItem; the cast expects each such row to be a TStatisticItem.
            if (holder instanceof ViewHolder) {
                TStatisticItem item = (TStatisticItem) mList.get(position);
                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.textTitle.setText(item.GetTitle());
                viewHolder.textDesc.setText(item.GetValue());
                String unit = item.GetUnit();
                // An empty unit hides its view. The view is made visible again otherwise, because
                // recycled holders may still be hidden from an earlier row.
                if (TextUtils.isEmpty(unit)) {
                    viewHolder.textUnit.setVisibility(View.GONE);
                } else {
                    viewHolder.textUnit.setVisibility(View.VISIBLE);
                    viewHolder.textUnit.setText(unit);
                }
            } else {
                HeadViewHolder viewHolder = (HeadViewHolder) holder;
                CMItem item = mList.get(position);
                viewHolder.textTitle.setText(item.GetTitle());
                // The bar color follows the category ID; any ID other than the two listed keeps
                // the knowledge color.
                int colorId = R.color.statistic_knowlege;
                switch (item.GetID()) {
                    case "getKnowledge":
                        colorId = R.color.statistic_knowlege;
                        break;
                    case "interact":
                        colorId = R.color.statistic_hudong;
                        break;
                    default:
                        break;
                }
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewHolder.itemView.getLayoutParams();
                int marginTop = viewHolder.itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.padding_normal);
                // Every header except the first gets a padding_normal top margin to separate
                // groups. Position 0 resets the margin to zero because a recycled holder may carry
                // the earlier margin.
                if (position != 0) {
                    params.setMargins(0, marginTop, 0, 0);
                } else {
                    params.setMargins(0, 0, 0, 0);
                }

                viewHolder.colorLine.setBackgroundColor(viewHolder.itemView.getContext().getResources().getColor(colorId));
            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public int getItemViewType(int position) {
            CMItem item = mList.get(position);
            // Category items become header rows and everything else becomes a normal statistic
            // row.
            if (item instanceof CMCatItem) {
                return VIEW_TYPE_HEAD;
            }
            return VIEW_TYPE_NORMAL;
        }

        @Override
        public void onRefresh() {
            // The answer comes back through the fragment's OnUpdateDataFinish, because the
            // fragment is the CMStatistic listener.
            mStatistic.RequestMyStatistic();
        }

        @Override
        public void onLoadMore() {

        }

        @Override
        public boolean hasMore() {
            // All statistics arrive in one response, so load-more is never offered and onLoadMore
            // does nothing.
            return false;
        }

        /**
         * Rebuilds the rows in order. For example, category A with items a1 and a2 followed by
         * category B with b1 gives [A, a1, a2, B, b1], which is five rows. Top-level items that
         * are not categories are added as single rows.
         */
        public void updateList() {
            mList.clear();
            for (int i = 0; i < mStatistic.size(); i++) {
                CMItem item = mStatistic.get(i);
                mList.add(item);
                if (item instanceof CMCatItem) {
                    for (int j = 0; j < ((CMCatItem) item).GetItemCount(); j++) {
                        mList.add(((CMCatItem) item).GetItem(j));
                    }
                }
            }
        }
    }

    /**
     * Header row for a category, with a colored bar and the category title.
     */
    public static class HeadViewHolder extends XRecyclerView.ViewHolder {

        View colorLine;
        TextView textTitle;

        public HeadViewHolder(View itemView) {
            super(itemView);
            colorLine = itemView.findViewById(R.id.colorLine);
            textTitle = (TextView) itemView.findViewById(R.id.textTitle);
        }
    }

    /**
     * Row for one statistic, with title, value and an optional unit.
     */
    public static class ViewHolder extends XRecyclerView.ViewHolder {

        TextView textTitle;
        TextView textDesc;
        TextView textUnit;

        public ViewHolder(View itemView) {
            super(itemView);
            textTitle = (TextView) itemView.findViewById(R.id.textTitle);
            textDesc = (TextView) itemView.findViewById(R.id.textDesc);
            textUnit = (TextView) itemView.findViewById(R.id.textUnit);
        }
    }
}
