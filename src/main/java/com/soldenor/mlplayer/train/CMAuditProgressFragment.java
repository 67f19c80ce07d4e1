/*
 * Shows the audit progress of one training record as a vertical timeline with one row per audit
 * step. The train id, audit type and header text arrive as arguments. The header title depends on
 * whether the type is "apply". Once the view is ready, MyAdapter requests the steps for that id
 * and type, and the fragment, acting as the update listener, ends the load indicator when the data
 * arrives. Each row is styled by its step state, and the timeline line of the last row is cut
 * short.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.CMTrainAuditProcessList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainAuditProcessItem;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.zyhy.R;

public class CMAuditProgressFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    public static final String	ARGS_AUDIT_TYPE		= "ARGS_AUDIT_TYPE";
    public static final String ARGS_TRAIN_ID		= "ARGS_TRAIN_ID";
    public static final String ARGS_TITLE			= "ARGS_TITLE";

    private String mTrainID						= null;
    private String mAuditType					= null;
    private String mTitle						= null;

    private XRecyclerView mRecyclerView			= null;
    private CMTrainAuditProcessList mAuditProcessList 	= null;
    private TextView textViewTitle				= null;
    private MyAdapter mAdapter					= null;

    /**
     * All three values are carried in the arguments Bundle and read back in onCreate.
     */
    public static CMAuditProgressFragment newInstance(String trainID, String auditType, String title) {
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_TRAIN_ID, trainID);
        bundle.putString(ARGS_AUDIT_TYPE, auditType);
        bundle.putString(ARGS_TITLE, title);

        CMAuditProgressFragment result = new CMAuditProgressFragment();
        result.setArguments(bundle);
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitle = getArguments().getString(ARGS_TITLE);
        mTrainID = getArguments().getString(ARGS_TRAIN_ID);
        mAuditType = getArguments().getString(ARGS_AUDIT_TYPE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ui_audit_progress, container, false);

        mRecyclerView = (XRecyclerView)rootView.findViewById(R.id.xRecyclerView);
        textViewTitle = (TextView)rootView.findViewById(R.id.titleView);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the type "apply" keeps the apply title. Any other type uses the vacate title.
        int titleId = R.string.train_audit_title_apply;

        if (!mAuditType.equals("apply"))
            titleId = R.string.train_audit_title_vacate;

        setLeftBack();
        setTitle(titleId);
        // The passed-in title string is shown in the header view, separate from the toolbar title
        // set just above.
        textViewTitle.setText(mTitle);

        mAdapter = new MyAdapter(this, mTrainID, mAuditType, this.getActivity());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setmIXListViewListener(mAdapter);
        // The first load is posted so it runs after the adapter and listener are attached. getView
        // is checked because the fragment may lose its view before the runnable runs.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    mRecyclerView.refreshData();
                }
            }
        });

    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // Results that arrive after the view is gone are ignored. Otherwise the load ends and the
        // result message is shown.
        if (getView() != null) {
            mRecyclerView.finishLoad(Result);
            showCallbackMsg(Result);
        }
    }

    public static class ViewHolder extends XRecyclerView.ViewHolder {
        ImageView stateView				= null;
        LinearLayout verticalLine		= null;
        LinearLayout layoutTime			= null;
        TextView textTime				= null;
        TextView textState				= null;
        LinearLayout layoutPerson		= null;
        TextView textPersonMsg			= null;
        TextView textPerson				= null;
        LinearLayout layoutDep			= null;
        TextView textDep				= null;
        View horizontalLine				= null;
        LinearLayout layoutReason		= null;
        TextView textReason				= null;


        public ViewHolder(View itemView) {
            super(itemView);

            stateView = (ImageView)itemView.findViewById(R.id.stateView);
            verticalLine = (LinearLayout)itemView.findViewById(R.id.verticalLine);
            layoutTime = (LinearLayout)itemView.findViewById(R.id.layoutTime);
            textTime = (TextView)itemView.findViewById(R.id.textTime);
            textState = (TextView)itemView.findViewById(R.id.textState);
            layoutPerson = (LinearLayout)itemView.findViewById(R.id.layoutPerson);
            textPersonMsg = (TextView)itemView.findViewById(R.id.textPersonMsg);
            textPerson = (TextView)itemView.findViewById(R.id.textPerson);
            layoutDep = (LinearLayout)itemView.findViewById(R.id.layoutDep);
            textDep = (TextView)itemView.findViewById(R.id.textDep);
            horizontalLine = itemView.findViewById(R.id.horizontalLine);
            layoutReason = (LinearLayout)itemView.findViewById(R.id.layoutReason);
            textReason = (TextView)itemView.findViewById(R.id.textReason);

        }
    }

    /**
     * Loads and binds the audit steps for one train id and type, and acts as the pull-to-refresh
     * and load-more listener of the list.
     */
    public static class MyAdapter extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener {
        CMTrainAuditProcessList processList = null;
        private String mID = null;
        private String mType = null;
        int marginTop = 0;

        public MyAdapter (IMCommon.IMUpdateDataListener updateDataListener, String id, String type, Context cxt) {
            processList = new CMTrainAuditProcessList();
            processList.SetListener(updateDataListener);
            mID = id;
            mType = type;
            // text_margin_top is the gap placed above the person line on rows that also show a
            // time.
            marginTop = cxt.getResources().getDimensionPixelOffset(R.dimen.text_margin_top);
        }

        public void loadData() {
            // A refresh requests the list again from the start for this id and type.
            processList.RequesList(mID, mType);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_audit_progress, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            TTrainAuditProcessItem item = processList.get(position);

            // State 0 is a waiting step: no time, the person line moved up to margin 0, the
            // person1 label and the wait icon. State 1 is accepted: time shown, success color and
            // pass icon. State 2 is rejected: same as 1 but in the error color, with the separator
            // line and reason shown. Any other state keeps whatever the recycled holder showed
            // last.
            switch (item.GetState()) {
                case 0:
                    holder.layoutTime.setVisibility(View.GONE);
                    ((LinearLayout.LayoutParams)holder.layoutPerson.getLayoutParams()).topMargin = 0;
                    holder.textPersonMsg.setText(R.string.train_audit_person1);
                    holder.horizontalLine.setVisibility(View.GONE);
                    holder.layoutReason.setVisibility(View.GONE);
                    holder.textState.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.text_important));
                    holder.textState.setText(R.string.train_audit_state_0);
                    holder.stateView.setImageResource(R.drawable.ic_audit_wait);
                    break;
                case 1:
                    holder.layoutTime.setVisibility(View.VISIBLE);
                    ((LinearLayout.LayoutParams)holder.layoutPerson.getLayoutParams()).topMargin = marginTop;
                    holder.textPersonMsg.setText(R.string.train_audit_person);
                    holder.horizontalLine.setVisibility(View.GONE);
                    holder.layoutReason.setVisibility(View.GONE);
                    holder.textState.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.state_success));
                    holder.textState.setText(R.string.accept);
                    holder.stateView.setImageResource(R.drawable.ic_audit_pass);
                    break;
                case 2:
                    holder.layoutTime.setVisibility(View.VISIBLE);
                    ((LinearLayout.LayoutParams)holder.layoutPerson.getLayoutParams()).topMargin = marginTop;
                    holder.textPersonMsg.setText(R.string.train_audit_person);
                    holder.horizontalLine.setVisibility(View.VISIBLE);
                    holder.layoutReason.setVisibility(View.VISIBLE);
                    holder.textState.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.state_error));
                    holder.textState.setText(R.string.ignore);
                    holder.stateView.setImageResource(R.drawable.ic_audit_reject);
                    break;
            }

            // These texts are set for every state, even when their layout is hidden, so a holder
            // that later becomes visible never shows stale text.
            holder.textTime.setText(item.GetAuditTime());
            holder.textPerson.setText(item.GetAuditName());
            holder.textDep.setText(item.GetAuditDep());
            holder.textReason.setText(item.GetReason());
            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams)holder.verticalLine.getLayoutParams());

            // The timeline line of the last item stops at its state icon.
            if (position == processList.size() - 1) {
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.stateViewInvisible);
            }
            else {
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.contentLayout);
            }



        }

        @Override
        public int getItemCount() {
            return processList.size();
        }

        @Override
        public void onRefresh() {
            loadData();

        }

        @Override
        public void onLoadMore() {
            // Loading more appends further steps to the current list rather than replacing it.
            processList.RequestMore();
        }

        @Override
        public boolean hasMore() {
            // Paging continues as long as the process list does not report that it has reached its
            // end.
            return !processList.IsEnd();
        }
    }

}
