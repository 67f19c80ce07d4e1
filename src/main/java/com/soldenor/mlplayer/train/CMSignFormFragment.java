/*
 * Shows the sign-in sheet for one training sign-in and lets the organiser push a reminder to
 * members. A CMMyTrainSignList loads the member list for the sign-in ID and reports back through
 * two callbacks. OnUpdateDataFinish handles list loads, and OnRequestFinish handles push results.
 * On each refresh the content area is rebuilt with one of two layouts: a list with a push button
 * when GetTotalCount is above zero, or an all-completed layout when it is zero. Both layouts are
 * read through one NormalHolder. After a push, the push button is locked by a once-per-second
 * countdown of DURATION seconds, posted on the button itself.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.CMItem;
import com.soldenor.mlplayer.business.CMMyTrainSignList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.hudong.CMPersonInfoFragment;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.zyhy.R;

// 签到表
public class CMSignFormFragment extends BaseFragment implements IMCommon.IMUpdateDataListener,
        IMCommon.IMSimpleResultListener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private final static String ARGS_SIGNIN_ID = "ARGS_SIGNIN_ID";
    private final static String ARGS_TITLE = "ARGS_TITLE";
    /**
     * Cooldown in seconds between two pushes; also the start value of the countdown after a
     * successful push.
     */
    private final static int DURATION = 30;

    private String mSignID = null;  // 签到ID
    private String mTitle = null;   // 标题

    private CMMyTrainSignList mMyTrainSignList = null;

    /**
     * Replaced on every refresh; in a layout that lacks a view id, the matching field is null.
     */
    private NormalHolder normalHolder = null;   // 正常和全部完成包含的控件相同，因此使用同一个holder

    /**
     * Decremented once per tick by the runnable; the button is re-enabled when it reaches zero.
     */
    private long duration = 0L; // 推送按钮剩余倒计时（单位：秒）
    /**
     * Created on the first startTimer call and reused afterwards, so every countdown posts the
     * same instance.
     */
    private Runnable runnable = null;

    private ViewGroup layoutContent = null;

    public static CMSignFormFragment newInstance(String signId, String title) {
        Bundle bd = new Bundle();
        bd.putString(ARGS_SIGNIN_ID, signId);
        bd.putString(ARGS_TITLE, title);
        CMSignFormFragment fragment = new CMSignFormFragment();
        fragment.setArguments(bd);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is assumed non-null, so the fragment must be created through newInstance.
        mSignID = getArguments().getString(ARGS_SIGNIN_ID);
        mTitle = getArguments().getString(ARGS_TITLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_sign_form, container, false);
        layoutContent = (ViewGroup) view.findViewById(R.id.contentLayout);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setTitle(R.string.signin_form);
        setLeftBack();

        mMyTrainSignList = new CMMyTrainSignList();
        // The listener is set before requestData, so both load and push callbacks arrive at this
        // fragment.
        mMyTrainSignList.SetListener(this, this);

        requestData();
    }

    /**
     * Loads from offset 0, which rebuilds the whole screen; cancelling the wait dialog cancels the
     * pending request.
     */
    private void requestData() {
        mMyTrainSignList.GetTrainSignList(0, mSignID);
        startWait(getString(R.string.getingauth), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mMyTrainSignList.Cancel();
            }
        });
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // The callback can arrive after the view is destroyed; without this return, the holder and
        // layout would be touched with no view.
        if (getView() == null) {
            return;
        }
        cancelWait();

        // Only a refresh rebuilds the layout; a load-more result only updates the existing adapter
        // further down.
        if (mMyTrainSignList.IsRefresh()) {
            layoutContent.removeAllViews();
            if (mMyTrainSignList.GetTotalCount() > 0) {
                // 签到中
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.ui_sign_form_normal, layoutContent, false);
                normalHolder = new NormalHolder(view);
                layoutContent.addView(view);

                // The adapter is both the data source and the list's load-more listener; with
                // pull-to-refresh off, only load-more reaches it.
                FormAdapter adapter = new FormAdapter(mMyTrainSignList, getActivity());
                normalHolder.recyclerView.setAdapter(adapter);
                normalHolder.recyclerView.setRefreshEnable(false);
                normalHolder.recyclerView.removeItemDecoration();
                normalHolder.recyclerView.setmIXListViewListener(adapter);

                normalHolder.btnPush.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mMyTrainSignList.PushMemberSign(mSignID);
                                startWait(getString(R.string.conducting), new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        mMyTrainSignList.Cancel();
                                    }
                                });
                            }
                        }
                );
                // The value is parsed as seconds since the last push, and a non-numeric string
                // makes parseInt throw. For example, "12" gives d = 12, so the countdown resumes
                // at 30 - 12 = 18; "45" enables the button at once.
                String str = mMyTrainSignList.GetPushDuration(mSignID);
                int d = Integer.parseInt(str);
                if (d < DURATION) {
                    // 未满 DURATION，继续倒计时剩余时间
                    duration = DURATION - d;
                    startTimer();
                } else {
                    // 可推送
                    normalHolder.btnPush.setText(R.string.train_sign_form_push);
                    normalHolder.btnPush.setEnabled(true);
                }
            } else {
                // 已全部签到
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.ui_sign_form_all_completed, layoutContent, false);
                normalHolder = new NormalHolder(view);
                layoutContent.addView(view);
            }

            normalHolder.textTitle.setText(mTitle);
            // GetTotalCount is subtracted from the member count, so it is treated as the number
            // still to sign. With 20 members and 5 remaining, the text gets 15 and 20.
            normalHolder.textProgress.setText(getString(R.string.train_signin_form_progress_desc,
                    (mMyTrainSignList.GetTrainMemberCount() - mMyTrainSignList.GetTotalCount()), mMyTrainSignList.GetTrainMemberCount()));

            // Present in both layouts; opens the detail sheet for the same sign-in ID and title.
            normalHolder.btnNext.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            BaseFragment fragment = CMSignFormDetailFragment.newInstance(mSignID, mTitle);
                            ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                        }
                    }
            );
        }

        // Runs for refreshes and load-more alike; the all-completed layout has no list, so
        // recyclerView is null there.
        if (normalHolder.recyclerView != null) {
            normalHolder.recyclerView.getAdapter().notifyDataSetChanged();
            // Passes the result code to end the list's loading state.
            normalHolder.recyclerView.finishLoad(Result);
        }
        showCallbackMsg(Result);
    }

    @Override
    public void OnRequestFinish(int Result) {
        if (getView() == null) {
            return;
        }
        cancelWait();

        // 0 starts a full-length cooldown. -34 means the push limit is reached, and requestData
        // reloads the screen. Other codes only go to showCallbackMsg.
        if (Result == 0) {
            toastStr = getString(R.string.train_sign_form_push_success);
            duration = DURATION;
            startTimer();
        } else if (Result == -34) {
            // 推送次数已满
            toastStr = getString(R.string.train_sign_form_push_full);
            // 刷新界面显示
            requestData();
        }
        showCallbackMsg(Result);
    }

    /**
     * Disables the button and shows the remaining seconds, then ticks every 1000 ms. With duration
     * 3, the button shows 3, then 2, then 1, and after the third tick it is re-enabled with the
     * plain push text.
     */
    private void startTimer() {
        normalHolder.btnPush.setEnabled(false);
        normalHolder.btnPush.setText(getString(R.string.train_sign_form_push1, duration));

        if (runnable == null) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    // Stops the chain of posts once the view is gone, so no further tick is
                    // scheduled.
                    if (getView() == null || normalHolder.btnPush == null) {
                        return;
                    }

                    --duration;
                    if (duration > 0) {
                        normalHolder.btnPush.setText(getString(R.string.train_sign_form_push1, duration));
                        normalHolder.btnPush.postDelayed(this, 1000);
                    } else {
                        normalHolder.btnPush.setText(R.string.train_sign_form_push);
                        normalHolder.btnPush.setEnabled(true);
                    }
                }
            };
        }

        normalHolder.btnPush.postDelayed(runnable, 1000);
    }

    /**
     * One row holds up to four members. Every cell shares the adapter's click listener, which
     * reads the member ID from the cell's tag.
     */
    public static class ViewHolder extends XRecyclerView.ViewHolder {
        TextView textTitle1;
        TextView textTitle2;
        TextView textTitle3;
        TextView textTitle4;

        public ViewHolder(View itemView, View.OnClickListener onClickListener) {
            super(itemView);

            textTitle1 = (TextView) itemView.findViewById(R.id.textTitle1);
            textTitle2 = (TextView) itemView.findViewById(R.id.textTitle2);
            textTitle3 = (TextView) itemView.findViewById(R.id.textTitle3);
            textTitle4 = (TextView) itemView.findViewById(R.id.textTitle4);

            textTitle1.setOnClickListener(onClickListener);
            textTitle2.setOnClickListener(onClickListener);
            textTitle3.setOnClickListener(onClickListener);
            textTitle4.setOnClickListener(onClickListener);
        }
    }

    // 签到表
    public static class FormAdapter extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener {
        /**
         * Flat member list; the adapter folds it into rows of four.
         */
        private CMMyTrainSignList list = null;
        private View.OnClickListener onClickListener = null;

        public FormAdapter(CMMyTrainSignList list, final Context cxt) {
            super();
            this.list = list;

            // Empty cells carry a null tag and are ignored. cxt must be a BaseActivity for the
            // cast to succeed.
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String id = (String) view.getTag();
                    if (!TextUtils.isEmpty(id)) {
                        BaseFragment fragment = CMPersonInfoFragment.newInstance(id, false);
                        ((BaseActivity) cxt).PushFragmentToDetails(fragment);
                    }
                }
            };
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_sign_form, parent, false);
            return new ViewHolder(v, onClickListener);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Row position p covers list indices 4p to 4p+3. For example, with size 10, row 2
            // starts at index 8, so cells 1 and 2 show items 8 and 9, and cells 3 and 4 are
            // cleared.
            int index = position * 4;
            int size = list.size();

            // 第1项必有内容
            CMItem cmItem = list.get(index);
            holder.textTitle1.setText(cmItem.GetTitle());
            holder.textTitle1.setTag(cmItem.GetID());

            if (index + 1 < size) {
                cmItem = list.get(index + 1);
                holder.textTitle2.setText(cmItem.GetTitle());
                holder.textTitle2.setTag(cmItem.GetID());
            } else {    // 不作为一项显示
                // Clearing both text and tag matters because views are recycled; otherwise a stale
                // member would stay visible and clickable.
                holder.textTitle2.setText(null);
                holder.textTitle2.setTag(null);
            }
            if (index + 2 < size) {
                cmItem = list.get(index + 2);
                holder.textTitle3.setText(cmItem.GetTitle());
                holder.textTitle3.setTag(cmItem.GetID());
            } else {
                holder.textTitle3.setText(null);
                holder.textTitle3.setTag(null);
            }
            if (index + 3 < size) {
                cmItem = list.get(index + 3);
                holder.textTitle4.setText(cmItem.GetTitle());
                holder.textTitle4.setTag(cmItem.GetID());
            } else {
                holder.textTitle4.setText(null);
                holder.textTitle4.setTag(null);
            }

            // Even rows get the selected state and odd rows do not, so the state alternates row by
            // row.
            if (position % 2 != 0 && position != 0) {
                holder.itemView.setSelected(false);
            } else {
                holder.itemView.setSelected(true);
            }
        }

        @Override
        public int getItemCount() {
            int size = list.size();
            // Rounds up to whole rows: size 10 gives 3, size 8 gives 2, and size 0 gives 0.
            return size % 4 == 0 ? (size / 4) : (size / 4 + 1);
        }

        @Override
        public void onRefresh() {
        }

        @Override
        public void onLoadMore() {
            // Requests the next page; its result comes back through OnUpdateDataFinish.
            list.RequestMore();
        }

        @Override
        public boolean hasMore() {
            // Load-more stops once the list reports its end.
            return !list.IsEnd();
        }
    }

    // 正常和全部完成包含的控件相同，因此使用同一个holder
    public static class NormalHolder {
        TextView textTitle;
        TextView textProgress;
        XRecyclerView recyclerView;
        Button btnNext;
        Button btnPush;

        /**
         * findViewById returns null for ids absent from the inflated layout, which leaves
         * recyclerView null in the all-completed layout.
         */
        public NormalHolder(View view) {
            textTitle = (TextView) view.findViewById(R.id.textTitle);
            textProgress = (TextView) view.findViewById(R.id.signProgress);
            recyclerView = (XRecyclerView) view.findViewById(R.id.recyclerView);
            btnNext = (Button) view.findViewById(R.id.btnNext);
            btnPush = (Button) view.findViewById(R.id.btnPush);
        }
    }
}
