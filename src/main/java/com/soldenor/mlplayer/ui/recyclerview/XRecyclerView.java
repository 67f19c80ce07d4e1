/*
 * Wraps a RecyclerView inside a SwipeRefreshLayout that is inflated into this LinearLayout, adding
 * pull-to-refresh, loading more when the list is scrolled to its end, and an empty-state view. The
 * caller supplies an IXListViewListener and a content adapter. The inner RecyclerAdapter wraps
 * that adapter, appends a footer progress row while hasMore is set, and forwards the child's
 * change notifications. The mIsLoading flag is shared by the swipe listener, refreshData, the
 * scroll listener and finishLoad: the first three set it, and only finishLoad(type, errCode, icon)
 * clears it, stops both spinners and decides whether the empty view shows. After finishLoad, the
 * footer comes back after 300 ms if the listener still reports more data.
 */
package com.soldenor.mlplayer.ui.recyclerview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ColorRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.ui.BaseItemAnimator;
import com.soldenor.mlplayer.ui.MaterialProgressDrawable;
import com.soldenor.mlplayer.ui.recyclerview.itemDecoration.DividerItemDecoration;
import com.soldenor.zyhy.R;

public class XRecyclerView extends LinearLayout {
    private static final String       Tag          = "XRecyclerView";
    private SwipeRefreshLayout        mSwipeRefreshLayout;
    private RecyclerView              mRecyclerView;
    private View                      mEmptyView;
    private TextView                  mEmptyText;
    private TextView                  mEmptyCaption;
    /**
     * Spinner drawable placed in the footer row by onBindViewHolder; it is started on load-more
     * and stopped in finishLoad.
     */
    private MaterialProgressDrawable mProgress;
    private IXListViewListener        mIXListViewListener;
    private RecyclerAdapter           mAdapter;
    /**
     * Read by the scroll listener to find the last visible position and by setStackFromEnd, so
     * setLayoutManager and setGridManager must replace this field as well as the RecyclerView's
     * manager.
     */
    private LinearLayoutManager      mLayoutManager;

    private RecyclerView.ItemDecoration mItemDecoration;

    /**
     * Stops a second load-more or refresh from starting while one is pending; it stays true until
     * finishLoad(type, errCode, icon) runs.
     */
    private boolean mIsLoading = false;

    /**
     * When false, finishLoad hides the empty view even if the child adapter has no items.
     */
    private boolean mShowEmpty     = true;
    /**
     * Restored on the swipe layout by finishLoad, because a load-more turns swiping off while it
     * runs.
     */
    private boolean mRefreshEnable = true;

    /** 圆圈背景色 */
    private static final int CIRCLE_BG_LIGHT     = 0xFFFAFAFA;

    /**
     * View type of the footer row; onCreateViewHolder builds a footer holder for any -1 type, so
     * content view types must differ from it.
     */
    public static final int  VIEWHOLDER_TYPE_FOOT    = -1;
    /**
     * Only used as a case label; every type other than -1 is bound by the child adapter.
     */
    public static final int  VIEWHOLDER_TYPE_CONTENT = 0;

    public XRecyclerView(Context context) {
        super(context);
        initView();
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mSwipeRefreshLayout = (SwipeRefreshLayout) LayoutInflater.from(
                getContext()).inflate(R.layout.ui_xrecycler, this, false);
        addView(mSwipeRefreshLayout);
        mRecyclerView = (RecyclerView) mSwipeRefreshLayout
                .findViewById(R.id.recyclerView);

        // Kept in mItemDecoration so addItemDecoration and removeItemDecoration can take out this
        // default divider later.
        mItemDecoration = new DividerItemDecoration(getContext(), 1);
        mRecyclerView.addItemDecoration(mItemDecoration);

        mLayoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new BaseItemAnimator(
                new OvershootInterpolator(1f)));
        mRecyclerView.getItemAnimator().setAddDuration(300);
        mRecyclerView.getItemAnimator().setRemoveDuration(300);
        mRecyclerView.getItemAnimator().setChangeDuration(300);
        mRecyclerView.getItemAnimator().setMoveDuration(300);
        mRecyclerView.setHasFixedSize(true);

        mSwipeRefreshLayout
                .setColorSchemeResources(R.color.theme_normal);
        mSwipeRefreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh() {
                        // Nothing happens when no listener is set. Otherwise the empty view is
                        // hidden and the footer row is dropped before the listener reloads data.
                        if (mIXListViewListener != null) {
                            mEmptyView.setVisibility(View.GONE);
                            mIsLoading = true;
                            if (mAdapter != null) {
                                mAdapter.setHasMore(false);
                                mAdapter.notifyDataSetChanged();
                            }
                            mIXListViewListener.onRefresh();

                        }
                    }

                });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView,
                                             int newState) {
                // Fires on every scroll state change, including settling to idle, so the
                // end-of-list check repeats until a load starts. Example: 20 items with no footer
                // and last visible position 19 gives 19 + 1 == 20, which starts a load. With a
                // footer, the count is 21 and the footer at position 20 must be visible.
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page once the last item becomes visible
                if (mIXListViewListener != null && !mIsLoading
                        && mIXListViewListener.hasMore()
                        && mAdapter != null && mAdapter.getItemCount() == mLayoutManager.findLastVisibleItemPosition()+1) {

                    mIsLoading = true;
                    mProgress.start();
                    mIXListViewListener.onLoadMore();
                    // Swiping is turned off during load-more so a refresh cannot start over it;
                    // finishLoad turns it back on as mRefreshEnable says.
                    mSwipeRefreshLayout.setEnabled(false);

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });

        // Created here so it exists before any footer is bound or any scroll can call start();
        // setColorSchemeResources later changes its colors.
        mProgress = new MaterialProgressDrawable(getContext(), this);

        mEmptyView = mSwipeRefreshLayout.findViewById(R.id.emptyLayout);
        mEmptyText = (TextView) mSwipeRefreshLayout.findViewById(R.id.emptyText);
        mEmptyCaption = (TextView) mSwipeRefreshLayout.findViewById(R.id.emptyCap);
        mEmptyView.setVisibility(View.GONE);

    }

    /**
     * Acts on the manager current at the time of the call; a manager set later does not inherit
     * this setting.
     */
    public void setStackFromEnd(boolean stackFromEnd) {
        if (mLayoutManager != null)
            mLayoutManager.setStackFromEnd(stackFromEnd);
    }

    /**
     * Includes the footer row while it is shown, so this can be one more than the number of
     * content items.
     */
    public int getItemCount() {
        return mAdapter != null ? mAdapter.getItemCount() : 0;
    }

    public void smoothScrollBy(int x, int y) {
        mRecyclerView.smoothScrollBy(x, y);
    }

    public void smoothScrollToPosition(int position) {
        mRecyclerView.smoothScrollToPosition(position);
    }

    public void setSelection(int pos) {
        mRecyclerView.scrollToPosition(pos);
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    public void finishLoad(BaseFragment.EmptyType type, int errCode) {
        finishLoad(type, errCode, true);
    }

    /**
     * Any errCode other than 0 and 4 picks the network message. For 0 or 4 the type decides: for
     * example, errCode 4 with Search gives the search message. If no adapter is set, only the
     * loading flag, the swipe spinner and the footer spinner are reset, and swiping stays as it
     * was.
     */
    public void finishLoad(BaseFragment.EmptyType type, int errCode, boolean icon) {
        mIsLoading = false;
        setRefreshing(false);
        mProgress.stop();
        if (mAdapter != null) {
           mAdapter.setHasMore(false);
           mAdapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setEnabled(mRefreshEnable);
            if (mEmptyView != null) {
                // Uses the child count, so a footer row never counts as content; the footer was
                // also just removed by setHasMore(false).
                if (mShowEmpty && mAdapter.getChildItemCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mEmptyCaption.setVisibility(View.GONE);
                    // The message is shown as plain, non-clickable text each time the empty view
                    // appears.
                    mEmptyText.setEnabled(false);
                    mEmptyText.setClickable(false);
                    int emptyIcon  = 0;
                    if (errCode != 0 && errCode != 4) {
                        mEmptyText.setText(R.string.justempty_network);

                        emptyIcon = R.drawable.image_empty_network;
                    } else if (type == BaseFragment.EmptyType.Search) {
                        mEmptyText.setText(R.string.empty_search);

                        emptyIcon = R.drawable.image_empty_search;
                    } else {
                        mEmptyText.setText(R.string.contacts_search_fail);
                        emptyIcon = R.drawable.image_empty_normal;
                    }
                    if (icon) {
                        mEmptyText.setCompoundDrawablesWithIntrinsicBounds(
                                0, emptyIcon, 0, 0);
                    } else {
                        mEmptyText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                0, 0);
                    }
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
            }

            // Re-show the load-more footer after the list has settled
            mRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The footer was removed above, so getItemCount here is normally the content
                    // count. Example: 20 items and listener.hasMore() true makes the count 21
                    // after 300 ms. If hasMore() is false, the footer stays hidden and the scroll
                    // listener will not ask for more either.
                    if (mAdapter.getItemCount() > 0
                            && mIXListViewListener != null
                            && mIXListViewListener.hasMore()) {
                        mAdapter.setHasMore(true);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }, 300);

        }
    }

    /**
     * Uses the same message and icon rules as finishLoad, but shows the view regardless of
     * mShowEmpty or item count and leaves the loading state and spinners alone.
     */
    public void showEmptyView(BaseFragment.EmptyType type, int errCode, boolean icon) {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyCaption.setVisibility(View.GONE);
            mEmptyText.setEnabled(false);
            mEmptyText.setClickable(false);
            int emptyIcon = 0;
            if (errCode != 0 && errCode != 4) {
                mEmptyText.setText(R.string.justempty_network);
                emptyIcon = R.drawable.image_empty_network;
            } else if (type == BaseFragment.EmptyType.Search) {
                mEmptyText.setText(R.string.empty_search);
                emptyIcon = R.drawable.image_empty_search;
            } else {
                mEmptyText.setText(R.string.contacts_search_fail);
                emptyIcon = R.drawable.image_empty_normal;
            }
            if (icon) {
                mEmptyText.setCompoundDrawablesWithIntrinsicBounds(
                        0, emptyIcon, 0, 0);
            } else {
                mEmptyText.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        0, 0);
            }
        }
    }

    /**
     * Uses the Empty type, so errCode 0 or 4 gives the default message.
     */
    public void finishLoad(int errCode) {
        finishLoad(BaseFragment.EmptyType.Empty, errCode);
    }

    public void finishLoad(int errCode, boolean icon) {
        finishLoad(BaseFragment.EmptyType.Empty, errCode, icon);
    }

    public void setShowEmpty(boolean showEmpty) {
        this.mShowEmpty = showEmpty;
    }

    public void setRefreshEnable(boolean refreshEnable) {
        mRefreshEnable = refreshEnable;
        mSwipeRefreshLayout.setEnabled(mRefreshEnable);
    }

    /**
     * Starts a refresh in code instead of by pulling. Unlike the pull path, it marks loading and
     * shows the spinner even without a listener and keeps the footer, so only finishLoad clears
     * the state.
     */
    public void refreshData() {

        mIsLoading = true;
        mSwipeRefreshLayout.setRefreshing(true);
        mEmptyView.setVisibility(View.GONE);

        if (mIXListViewListener != null) {
            mIXListViewListener.onRefresh();
        }
    }

    /**
     * The swipe layout takes resource ids, but the footer drawable needs resolved color ints, so
     * each id is looked up once here.
     */
    public void setColorSchemeResources(@ColorRes int... colorResIds) {
        mSwipeRefreshLayout.setColorSchemeResources(colorResIds);
        final Resources res = getResources();
        int[] colorRes = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colorRes[i] = res.getColor(colorResIds[i]);
        }
        mProgress.setColorSchemeColors(colorRes);
    }

    /**
     * Must be a LinearLayoutManager or subclass because the scroll check calls
     * findLastVisibleItemPosition.
     */
    public void setLayoutManager(LinearLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public void setGridManager(final int row) {
        mLayoutManager = new GridLayoutManager(getContext(), row);
        ((GridLayoutManager) mLayoutManager)
                .setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                    @Override
                    public int getSpanSize(int position) {
                        // The footer fills a whole row and every other item takes one span.
                        // Example: row = 3, 10 items plus a footer gives a count of 11, so
                        // position 10 gets 3 spans. It reads mAdapter during layout, so an adapter
                        // must be set before the grid lays out.
                        return position == mAdapter.getItemCount() - 1
                                && mAdapter.hasMore ? row : 1;
                    }
                });
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    public void setItemAnimator(RecyclerView.ItemAnimator animator) {
        mRecyclerView.setItemAnimator(animator);
    }

    /**
     * One wrapper is created and reused. Detaching it first makes RecyclerView unregister from the
     * wrapper, which unregisters mObserver from the old child while mChildAdapter still points to
     * it. Swapping the child before detaching would leave the old child forwarding changes.
     * Reattaching then registers on the new child. When haveAd is true, finishLoad runs at once to
     * set the empty view and footer.
     */
    public void setAdapter(RecyclerView.Adapter adapter, boolean haveAd) {
        if (adapter != null) {
            if (mAdapter == null) {
                mAdapter = new RecyclerAdapter();
            }

            mRecyclerView.setAdapter(null);
            mAdapter.setChildAdapter(adapter);
            mRecyclerView.setAdapter(mAdapter);
            if (haveAd) {
                finishLoad(BaseFragment.EmptyType.Empty, 0);
            }
        }
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        setAdapter(adapter, true);
    }

    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    public void setRefreshing(boolean enable) {
        mSwipeRefreshLayout.setRefreshing(enable);
    }

    /**
     * Replaces the decoration instead of stacking a new one. Passing null removes the current one
     * but leaves mItemDecoration set to it.
     */
    public void addItemDecoration(RecyclerView.ItemDecoration decor) {
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
        if(decor != null){
            mItemDecoration = decor;
            mRecyclerView.addItemDecoration(decor);
        }
    }

    public void removeItemDecoration() {
        if (mItemDecoration != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
        }
        mItemDecoration = null;
    }

    /**
     * Needed by pull refresh, load-more and the delayed footer re-show; each does nothing for
     * loading until it is set.
     */
    public void setmIXListViewListener(IXListViewListener mIXListViewListener) {
        this.mIXListViewListener = mIXListViewListener;
    }

    /**
     * Has effect only once setAdapter has created the wrapper.
     */
    public void setEnableAnim(boolean enable) {
        if (mAdapter != null) {
            mAdapter.setEnableAnim(enable);
        }
    }

    /**
     * Maps positions 0 to childCount - 1 straight to the child adapter and puts the footer at
     * position childCount when hasMore is true.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<ViewHolder> {

        private  RecyclerView.Adapter<ViewHolder> mChildAdapter = null;
        private int                       mDuration      = 300;
        private Interpolator              mInterpolator  = new LinearInterpolator();
        private int                       mLastPosition  = -1;
        private boolean                   isFirstOnly    = true;
        private RecyclerView.AdapterDataObserver mObserver;
        private boolean enableAnim = true;
        private boolean hasMore    = false;

        public RecyclerAdapter() {
            // Forwards child notifications with unchanged positions, which holds because the
            // footer always sits after every child item. Moves pass only from and to, as
            // RecyclerView move notifications carry a single item.
            mObserver = new RecyclerView.AdapterDataObserver() {

                @Override
                public void onChanged() {
                    RecyclerAdapter.this.notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    RecyclerAdapter.this.notifyItemRangeChanged(positionStart,
                            itemCount);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {

                    RecyclerAdapter.this.notifyItemRangeInserted(positionStart,
                            itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    RecyclerAdapter.this.notifyItemRangeRemoved(positionStart,
                            itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    RecyclerAdapter.this.notifyItemMoved(fromPosition, toPosition);
                }
            };

        }

        /**
         * Does not notify by itself; each caller in this class follows it with
         * notifyDataSetChanged.
         */
        public void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }

        public void  setChildAdapter(RecyclerView.Adapter<ViewHolder> adapter) {
            mChildAdapter = adapter;
        }

        public void setEnableAnim(boolean enableAnim) {
            this.enableAnim = enableAnim;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder;
            if (viewType == VIEWHOLDER_TYPE_FOOT) {
                View v = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.li_xrecyler_foot, parent, false);
                holder = new MoreViewHolder(v);
            } else {
                holder = mChildAdapter.createViewHolder(parent,
                        viewType);
            }
            holder.recyclerAdapter = this;
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The footer shows the shared mProgress drawable, so its spinning follows
            // mProgress.start and stop.
            switch (getItemViewType(position)) {
                case VIEWHOLDER_TYPE_FOOT:
                    ((MoreViewHolder) holder).progressView
                            .setImageDrawable(mProgress);
                    break;
                case VIEWHOLDER_TYPE_CONTENT:
                default:
                    // The child gets the same position because content positions come before the
                    // footer.
                    mChildAdapter.onBindViewHolder(holder, position);
                    break;
            }

        }

        @Override
        public int getItemCount() {
            int childCount = getChildItemCount();
            // Example: 12 child items with hasMore set gives 13; with it cleared, 12.
            return (hasMore ? 1 : 0) + childCount;
        }

        int getChildItemCount() {
            return mChildAdapter != null ? mChildAdapter.getItemCount() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position at or past the child count is the footer; with hasMore false no such
            // position is requested.
            return position < getChildItemCount() ? mChildAdapter
                    .getItemViewType(position) : VIEWHOLDER_TYPE_FOOT;
        }

        /**
         * The child observer is tied to RecyclerView attaching, so mChildAdapter must be set
         * before this wrapper is attached, as setAdapter does.
         */
        @Override
        public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            super.registerAdapterDataObserver(observer);
            mChildAdapter.registerAdapterDataObserver(mObserver);
        }

        @Override
        public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
            super.unregisterAdapterDataObserver(observer);
            mChildAdapter.unregisterAdapterDataObserver(mObserver);
        }

        /**
         * Slides the view up from half its measured height to its rest position. Example: a height
         * of 200 animates translationY from 100 to 0, using integer division.
         */
        protected Animator[] getAnimators(View view) {
            return new Animator[]{ObjectAnimator.ofFloat(view, "translationY",
                    view.getMeasuredHeight() / 2, 0)};
        }
    }

    /**
     * Base holder for content rows and the footer. Click listeners are installed on itemView only
     * when one is set, and they report the wrapper position, which equals the child position for
     * content rows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements
            OnClickListener, OnLongClickListener {

        protected OnItemClickListener     onItemClickListener     = null;
        protected OnItemLongClickListener onItemLongClickListener = null;
        RecyclerAdapter                  recyclerAdapter         = null;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
            itemView.setOnClickListener(this);
        }

        public void setOnItemLongClickListener(
                OnItemLongClickListener onItemLongClickListener) {
            this.onItemLongClickListener = onItemLongClickListener;
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (this.onItemClickListener != null) {
                this.onItemClickListener.onItemClick(v,
                        this.getAdapterPosition());
            }
        }

        /**
         * Returns false, so the long click is reported as not consumed even after a listener has
         * run.
         */
        @Override
        public boolean onLongClick(View v) {
            if (this.onItemLongClickListener != null) {
                this.onItemLongClickListener.onItemLongClick(v,
                        this.getAdapterPosition());
            }
            return false;
        }

    }

    /**
     * Footer holder whose image view receives the shared progress drawable on bind.
     */
    public static class MoreViewHolder extends ViewHolder {

        ImageView progressView = null;

        public MoreViewHolder(View itemView) {
            super(itemView);
            progressView = (ImageView) itemView.findViewById(R.id.loadView);
        }

    }

    public static interface OnItemClickListener {
        void onItemClick(View childView, int pos);
    }

    public static interface OnItemLongClickListener {
        void onItemLongClick(View childView, int pos);
    }

    /**
     * Its hasMore() is checked by the scroll listener before loading more and by finishLoad's
     * delayed task before showing the footer again.
     */
    public static interface IXListViewListener {
        // 刷新数据
        void onRefresh();

        // 加载数据
        void onLoadMore();

        boolean hasMore();
    }

}
