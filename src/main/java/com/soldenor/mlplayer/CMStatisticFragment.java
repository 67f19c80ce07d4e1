/*
 * Shows statistics from a CMStatistic as a list of cards between a header row and a footer row.
 * newInstance stores the title in the arguments, onCreate reads it back, onCreateView finds the
 * list, and onActivityCreated wires CMStatistic, the adapter and this fragment together before
 * posting the first refresh. The adapter is the list's refresh listener and its onRefresh asks
 * CMStatistic for data; completion returns to OnUpdateDataFinish, which ends the list's loading
 * state. The adapter reads items and the admin range straight from the shared CMStatistic on every
 * bind.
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
import com.soldenor.mlplayer.business.CMStatistic;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TStatisticItem;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.zyhy.R;

public class CMStatisticFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {

    private static final String ARGS_TITLE = "ARGS_TITLE";
    private String mTitle = null;

    private CMStatistic mStatistic = null;
    private XRecyclerView recyclerView = null;
    private StatisticAdapter mAdapter = null;

    /**
     * onCreate reads the arguments without a null check, so instances should be built here so the
     * bundle exists.
     */
    public static CMStatisticFragment newInstance(@NonNull String title) {
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);

        CMStatisticFragment fragment = new CMStatisticFragment();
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

        recyclerView = (XRecyclerView) rootView.findViewById(R.id.list);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(mTitle);
        setLeftBack();

        mStatistic = new CMStatistic();
        // This fragment is CMStatistic's listener, so completion of a request lands in
        // OnUpdateDataFinish below.
        mStatistic.SetListener(this);
        mAdapter = new StatisticAdapter(mStatistic);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setmIXListViewListener(mAdapter);
        recyclerView.removeItemDecoration();

        //推迟到列表视图处理完当前消息后再刷新
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView != null)
                    recyclerView.refreshData();
            }
        });
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // Skips the UI when the view is already gone, since the request can finish after it.
        if (getView() != null) {
            recyclerView.finishLoad(Result);
            showCallbackMsg(Result);
        }
    }

    /**
     * Holder for both the header row at position 0 and the footer row at the last position; both
     * use the same textMsg view.
     */
    public static class BottomViewHolder extends XRecyclerView.ViewHolder {
        TextView textTitle;

        public BottomViewHolder(View itemView) {
            super(itemView);
            textTitle = (TextView) itemView.findViewById(R.id.textMsg);
        }
    }

    public static class ViewHolder extends XRecyclerView.ViewHolder {
        TextView textTitle;
        TextView textDetailTitle1;
        TextView textDetailDesc1;
        TextView textDetailTitle2;
        TextView textDetailDesc2;

        public ViewHolder(View itemView) {
            super(itemView);
            textTitle = (TextView) itemView.findViewById(R.id.textTitle);
            textDetailTitle1 = (TextView) itemView.findViewById(R.id.textDetailTitle1);
            textDetailDesc1 = (TextView) itemView.findViewById(R.id.textDetailDesc1);
            textDetailTitle2 = (TextView) itemView.findViewById(R.id.textDetailTitle2);
            textDetailDesc2 = (TextView) itemView.findViewById(R.id.textDetailDesc2);
        }
    }

    public static class StatisticAdapter extends RecyclerView.Adapter<XRecyclerView.ViewHolder> implements XRecyclerView.IXListViewListener {
        private static final int VIEW_TYPE_NORMAL = 1;
        private static final int VIEW_TYPE_BOTTOM = 2;
        private CMStatistic mStatistic = null;

        public StatisticAdapter(CMStatistic statistic) {
            mStatistic = statistic;
        }

        @Override
        public XRecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            XRecyclerView.ViewHolder holder;
            // Every type other than VIEW_TYPE_NORMAL gets the header/footer layout.
            if (viewType == VIEW_TYPE_NORMAL) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_statistic, parent, false);
                holder = new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_statistic_bottom, parent, false);
                holder = new BottomViewHolder(v);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(XRecyclerView.ViewHolder holder, int position) {

            if (holder instanceof ViewHolder) {
                // Card rows are shifted by one because position 0 is the header: position 1 shows
                // item 0, position 2 shows item 1.
                CMCatItem item = (CMCatItem) mStatistic.get(position - 1);

                ViewHolder viewHolder = (ViewHolder) holder;
                viewHolder.textTitle.setText(item.GetTitle());

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                // Only the first card, at position 1, gets no top margin; later cards are spaced
                // by the pop_right_margin_right dimension. Both branches assign it because holders
                // are recycled between positions.
                if (position != 1)
                    params.topMargin = holder.itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.pop_right_margin_right);
                else
                    params.topMargin = 0;

                // A card shows at most its first two detail entries; missing ones are blanked so a
                // recycled holder keeps no text from another card.
                if (item.GetItemCount() > 0) {
                    TStatisticItem item1 = (TStatisticItem) item.GetItem(0);

                    viewHolder.textDetailTitle1.setText(item1.GetTitle());
                    viewHolder.textDetailDesc1.setText(item1.GetValue());
                } else {
                    viewHolder.textDetailTitle1.setText("");
                    viewHolder.textDetailDesc1.setText("");
                }

                if (item.GetItemCount() > 1) {
                    TStatisticItem item1 = (TStatisticItem) item.GetItem(1);

                    viewHolder.textDetailTitle2.setText(item1.GetTitle());
                    viewHolder.textDetailDesc2.setText(item1.GetValue());
                } else {
                    viewHolder.textDetailTitle2.setText("");
                    viewHolder.textDetailDesc2.setText("");
                }

                //设置标题背景颜色
                int ids = R.color.theme_normal;
                switch (item.GetID()) {
                    case "user":
                        ids = R.color.statistic_user;
                        break;
                    case "course":
                        ids = R.color.statistic_course;
                        break;
                    case "news":
                        ids = R.color.statistic_news;
                        break;
                    case "qainfo":
                        ids = R.color.statistic_qainfo;
                        break;
                    case "train":
                        ids = R.color.statistic_train;
                        break;
                }
                viewHolder.textTitle.setBackgroundColor(holder.itemView.getContext().getResources().getColor(ids));
            } else {
                BottomViewHolder viewHolder = (BottomViewHolder) holder;
                // Position 0 is the header, with the admin range filled into a format string and a
                // null or empty range passed as an empty string; the only other bottom position is
                // the last, which shows the fixed more message.
                if (position == 0) {
                    String temp = viewHolder.itemView.getResources().getString(R.string.statistic_admin_range, TextUtils.isEmpty(mStatistic.GetAdminRange())?"":mStatistic.GetAdminRange());
                    viewHolder.textTitle.setText(temp);
                } else {
                    viewHolder.textTitle.setText(R.string.statistic_more_msg);
                }
            }
        }

        @Override
        public int getItemCount() {
            // An empty source yields no rows at all, not even header and footer; otherwise two
            // rows are added, so 3 items give 5 rows with cards at positions 1 to 3.
            int size = mStatistic.size();
            return size == 0 ? 0 : size + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 items, positions 0 and 4 are the bottom type and 1 to 3 normal; with one
            // item, positions 0 and 2 are bottom and 1 is normal.
            return position != 0 && position != getItemCount() - 1 ? VIEW_TYPE_NORMAL : VIEW_TYPE_BOTTOM;
        }


        @Override
        public void onRefresh() {
            // Only starts the request; the list learns the outcome through the fragment's
            // OnUpdateDataFinish.
            mStatistic.Request();
        }

        @Override
        public void onLoadMore() {

        }

        /**
         * All statistics come from one request: hasMore reports false and onLoadMore does nothing.
         */
        @Override
        public boolean hasMore() {
            return false;
        }
    }
}
