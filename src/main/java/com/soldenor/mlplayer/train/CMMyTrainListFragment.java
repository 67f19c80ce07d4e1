/*
 * Lists the user's trainings in a pull-to-refresh XRecyclerView backed by a paged CMMyTrainList. A
 * refresh gesture calls StartLoad and a load-more gesture calls RequestMore. Results come back
 * through OnUpdateDataFinish, which ends the list's loading state and redraws. A first refresh is
 * posted from onActivityCreated while mNeedLoad is set, and onSelected posts one when the list is
 * empty. Tapping a row stores that item in CMGlobal's train UI data, where the detail screen reads
 * it, and pushes the tab strip for its ID. Mode 1 hides the title bar.
 */
package com.soldenor.mlplayer.train;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMBrowserNewFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.PageFragment;
import com.soldenor.mlplayer.business.CMMyTrainList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.zyhy.R;

/**
 * 我的培训列表界面
 * 
 */
public class CMMyTrainListFragment extends PageFragment implements
        IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener {

    XRecyclerView mlistView = null;
    View titleView;
    TrainListAdapter mAdapter = null;

    CMMyTrainList mTrainList = null;
    /**
     * Read from the arguments in onActivityCreated; a value of 1 hides the title bar.
     */
    private int mode = 0;
    /**
     * Set while a load is wanted but cannot run yet, as on creation. onActivityCreated then starts
     * the refresh.
     */
    private boolean mNeedLoad = true;

    public static CMMyTrainListFragment newInstance() {
        CMMyTrainListFragment f = new CMMyTrainListFragment();
        Bundle bd = new Bundle();
        // Mode 0 with no title, so outside CMMainUI the title falls back to the my_train string.
        bd.putInt("mode", 0);
        f.setArguments(bd);
        return f;
    }

    public static CMMyTrainListFragment newInstance(String title) {
        CMMyTrainListFragment f = new CMMyTrainListFragment();
        Bundle bd = new Bundle();
        bd.putInt("mode", 0);
        bd.putString("title", title);
        f.setArguments(bd);
        return f;
    }

    public static CMMyTrainListFragment newInstance(int mode) {
        CMMyTrainListFragment f = new CMMyTrainListFragment();
        Bundle bd = new Bundle();
        // Stores mode 1 whatever int is passed; choosing this overload is what selects the mode.
        bd.putInt("mode", 1);
        f.setArguments(bd);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_list, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mode = getArguments().getInt("mode", 0);
        String str = getArguments().getString("title");
        // The title and back button are set only when the host activity is not CMMainUI; an empty
        // or missing title argument uses my_train.
        if (!(getActivity() instanceof CMMainUI)) {
            if (TextUtils.isEmpty(str))
                setTitle(R.string.my_train);
            else
                setTitle(str);
            this.setLeftBack();
        }
        titleView = getView().findViewById(R.id.titlebar);
        if (mode == 1) {
            titleView.setVisibility(View.GONE);
        }

        mlistView = (XRecyclerView) getView().findViewById(R.id.list);
        mAdapter = new TrainListAdapter();
        mlistView.setAdapter(mAdapter);
        // The adapter also acts as the list's gesture listener, so pull-to-refresh reaches
        // StartLoad and load-more reaches mTrainList.RequestMore.
        mlistView.setmIXListViewListener(mAdapter);

        // The refresh is posted rather than run inline, and the runnable checks mlistView for null
        // because onDestroyView may clear it before the post runs.
        if (mNeedLoad && mAdapter != null)
            mlistView.post(new Runnable() {
                @Override
                public void run() {
                    if (mlistView != null)
                        mlistView.refreshData();
                }
            });
    }

    @Override
    protected void onSelected() {
        // Reloads only when the view exists and the list is empty, and clears mNeedLoad since the
        // load is now queued. With a view missing or rows already shown, it sets mNeedLoad so a
        // later onActivityCreated posts the refresh.
        if (getView() != null && mAdapter != null && mAdapter.getItemCount() == 0) {
            mNeedLoad = false;
            getView().post(new Runnable() {
                @Override
                public void run() {
                    if (mlistView != null)
                        mlistView.refreshData();
                }
            });
        } else
            mNeedLoad = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void emptyRefresh() {
        // Starts the list's own refresh before letting the base class handle the empty-state
        // retry.
        mlistView.refreshData();
        super.emptyRefresh();
    }

    @Override
    public void onDestroyView() {
        // Clearing the adapter and nulling mlistView makes any refresh runnable that is still
        // posted skip its work.
        if (mlistView != null) {
            mlistView.setAdapter(null);
            mlistView = null;
        }
        // mTrainList exists only after the first StartLoad, hence the null check before
        // cancelling.
        if (mTrainList != null)
            mTrainList.Cancel();
        super.onDestroyView();
    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        cancelWait();
        // A finish callback can arrive after the view is gone; in that case only the wait
        // indicator is dismissed.
        if (getView() != null) {
            // The same Result code is passed to finishLoad, with the Train empty type, and to
            // showCallbackMsg.
            mlistView.finishLoad(BaseFragment.EmptyType.Train, Result);
            mAdapter.notifyDataSetChanged();
            showCallbackMsg(Result);
        }
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void StartLoad() {
        // The list object is created once and reused by later refreshes; the listener is set again
        // on every call before the request.
        if (mTrainList == null) {
            mTrainList = new CMMyTrainList();
        }
        mTrainList.SetListener(this);
        mTrainList.RequestTrainApplyList();
    }

    private class TrainListAdapter extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener {
        XRecyclerView.OnItemClickListener onItemClickListener = null;

        public TrainListAdapter() {
            onItemClickListener = new XRecyclerView.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    // Returns null only if mTrainList.get does, in which case the tap does
                    // nothing.
                    TMyTrainItem item = (TMyTrainItem) getItem(position);
                    if (item != null) {
                        // Sets the shared item that CMMyTrainInfoFragment reads in
                        // onActivityCreated, so it must be assigned before pushing the detail
                        // screen.
                        CMGlobal.getInstance().mTrainUIData.mytrainItem = item;
                        // 进入培训详情
                        CMMyTrainTabStripFragment f = CMMyTrainTabStripFragment
                                .newInstance(item.GetID(), 0, false);
                        ((BaseActivity) getActivity()).PushFragmentToDetails(f);
                    }
                }
            };
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_trainlist, parent, false);
            return new ViewHolder(v, onItemClickListener);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            TMyTrainItem item = (TMyTrainItem) getItem(position);
            holder.textTitle.setText(item.GetTitle());
            holder.textTime.setText(item.GetTrainTime());
            holder.textAddr.setText(item.GetAddress());
            // The ratio is width over height: a 320-pixel-wide image is drawn 100 pixels tall.
            holder.imageView.setAspectRatio(3.2f);
            holder.imageView.setImageURI(Uri.parse(item.GetIcon()));

            // 班主任名字
            String teacherName = item.GetClassTeacherName();
            if (!TextUtils.isEmpty(teacherName))
                holder.textTeacherName.setText(teacherName);
            else
                holder.textTeacherName.setText(R.string.justempty);

            int state;
            // Maps the state code to a label: 0 gives train_being, 1 gives train_begin, and any
            // other value, such as 2 or -1, gives train_end.
            switch (item.GetState()) {
                case 0: {
                    state = R.string.train_being;
                }
                break;
                case 1: {
                    state = R.string.train_begin;
                }
                break;
                default: {
                    state = R.string.train_end;
                }
                break;
            }
            holder.textState.setText(state);
        }

        @Override
        public int getItemCount() {
            // Reports 0 until the first StartLoad creates mTrainList, which keeps binding from
            // reaching getItem while it is null.
            return mTrainList == null ? 0 : mTrainList.size();
        }

        public Object getItem(int position) {
            // No null or range check here; callers must stay below getItemCount.
            return mTrainList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // IDs are positions, so they are not stable when the list is reloaded.
            return position;
        }

        @Override
        public void onRefresh() {
            // A pull-to-refresh reuses the same request path as the first load.
            StartLoad();
        }

        @Override
        public void onLoadMore() {
            mTrainList.RequestMore();
        }

        @Override
        public boolean hasMore() {
            // False while no list exists, and false once the list reports its end, which stops
            // load-more.
            return mTrainList != null && !mTrainList.IsEnd();
        }

    }

    public static class ViewHolder extends XRecyclerView.ViewHolder {
        // 培训标题
        TextView textTitle;
        // 培训时间
        TextView textTime;
        // 培训地址
        TextView textAddr;
        // 培训状态 进行中... 未开始... 已结束...
        TextView textState;
        // 班主任
        TextView textTeacherName;
        // 培训图标
        SimpleDraweeView imageView;

        public ViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
            super(itemView);
            textTitle = (TextView) itemView.findViewById(R.id.title);
            textTime = (TextView) itemView.findViewById(R.id.traintime);
            textAddr = (TextView) itemView.findViewById(R.id.textAddr);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.imageView);
            textState = (TextView) itemView.findViewById(R.id.state);
            textTeacherName = (TextView) itemView.findViewById(R.id.classTeacher);
            // Each row shares the adapter's single listener, which resolves the item by the tapped
            // position.
            setOnItemClickListener(onItemClickListener);
        }
    }

    /**
     * 可见时登记为父页面当前显示的子页面
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only a CMBrowserNewFragment parent records this fragment as its current inner page;
        // other parents are left alone.
        if (isVisibleToUser && getParentFragment() != null && getParentFragment() instanceof CMBrowserNewFragment){
            CMBrowserNewFragment f = (CMBrowserNewFragment) getParentFragment();
            f.currentInnerFragment = this;
        }
    }

    @Override
    public void selectFirstOfList() {
        super.selectFirstOfList();
        // Scrolls to the top only when rows exist; with an empty adapter there is no position 0 to
        // reach.
        if (mlistView != null && mAdapter.getItemCount() > 0)
            mlistView.smoothScrollToPosition(0);
    }

}
