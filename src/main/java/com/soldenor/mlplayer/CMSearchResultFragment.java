/*
 * Runs one keyword search for a given flag and lists the results, under a header naming the key
 * and whether the flag means course or courseware. The key and flag come from the arguments.
 * onActivityCreated builds the adapter and, while it is empty, posts refreshData, which leads to
 * onRefresh and SearchData. Rows are read straight from CMSearchList without flattening
 * categories, and each finished update only rebinds the list.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMCatItem;
import com.soldenor.mlplayer.business.CMItem;
import com.soldenor.mlplayer.business.CMSearchList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.zyhy.R;

/**
 * 全文搜索
 */
public class CMSearchResultFragment extends BaseFragment {

    private static final String ARGS_KEY = "ARGS_KEY";
    private static final String ARGS_FLAG = "ARGS_FLAG";
    private String mKey;
    private String mFlag;
    private SearchAdapter mAdapter = null;
    private TextView textDetail = null;
    private XRecyclerView recyclerView = null;

    public static CMSearchResultFragment newInstance(String key, String flag) {
        Bundle args = new Bundle();
        args.putString(ARGS_KEY, key);
        args.putString(ARGS_FLAG, flag);
        CMSearchResultFragment fragment = new CMSearchResultFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mKey = getArguments().getString(ARGS_KEY);
        mFlag = getArguments().getString(ARGS_FLAG);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ui_search_result, container, false);
        textDetail = (TextView) rootView.findViewById(R.id.textDetail);
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.recyclerView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setLeftBack();
        mAdapter = new SearchAdapter(getActivity(), mFlag, mKey);
        // The key is HTML-escaped because the text goes through Html.fromHtml, and String.valueOf
        // turns a null key into "null". Any flag other than "course" is labelled courseware, and
        // mFlag must be non-null.
        textDetail.setText(Html.fromHtml(getString(R.string.search_result, TextUtils.htmlEncode(String.valueOf(mKey)), (mFlag.equals("course") ? getString(R.string.course_title) : getString(R.string.courseware_title)))));
        recyclerView.setmIXListViewListener(mAdapter);
        recyclerView.setAdapter(mAdapter);
        recyclerView.getEmptyView().setVisibility(View.GONE);
        // A new adapter has no search list, so this is true and the first search is posted.
        if (mAdapter.getItemCount() == 0) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the refresh if the view is gone by the time the post runs.
                    if(getView()!=null)
                    recyclerView.refreshData();
                }
            });
        }
    }

    public class SearchAdapter extends ItemAdapter implements IMCommon.IMUpdateDataListener, XRecyclerView.IXListViewListener {
        /**
         * Created on the first search and kept for later pages.
         */
        CMSearchList mSearchList = null;
        String mFlag = null;

        public SearchAdapter(Context c, String flag, String key) {
            super(c);
            this.mStrkey = key;
            this.mFlag = flag;
        }

        void SearchData() {
            if (mSearchList == null)
                mSearchList = new CMSearchList();
            mSearchList.SetListener(this);
            mSearchList.Search(mFlag, mStrkey);
        }

        @Override
        public void OnUpdateDataProgress(int nPercent) {
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until the first search creates the list.
            return mSearchList == null ? 0 : mSearchList.size();
        }

        /**
         * Refreshes browser and QA items on each access, as the list screen does.
         */
        @Override
        public CMItem getItem(int position) {
            CMItem item = mSearchList.get(position);
            if (item instanceof TBrowserItem) {
                ((TBrowserItem) item).Refresh();
            } else if (item instanceof TQAItem) {
                ((TQAItem) item).Refresh();
            }
            return item;
        }

        @Override
        public int getItemViewType(int position) {
            CMItem item = getItem(position);
            // Uses the same codes as the list screen, but a category item stays a single row with
            // code 3.
            return item instanceof CMCatItem ? 3 : (item instanceof TQAItem ? 4 :
                    (item instanceof TBrowserItem ? (item.GetFlag().equals("course") ? item instanceof TCoursewareItem ? 7 : 1 : 2) : 6));
        }

        @Override
        public void OnUpdateDataFinish(int Result) {
            // Ignores results that arrive after the view is destroyed.
            if (getView() == null)
                return;
            cancelWait();
            notifyDataSetChanged();
            recyclerView.finishLoad(EmptyType.Search, Result);
            showCallbackMsg(Result);
        }

        @Override
        public void onRefresh() {
            SearchData();
        }

        @Override
        public void onLoadMore() {
            // Asks for another page only while the list is not at its end, and rebinds when the
            // request is accepted.
            if (hasMore() && mSearchList.RequestMore()) {
                notifyDataSetChanged();
            }
        }

        @Override
        public boolean hasMore() {
            return mSearchList != null && !mSearchList.IsEnd();
        }
    }
}
