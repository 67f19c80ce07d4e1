/*
 * Shows the user's training sign-in records in two swipeable tabs, "nosignin" and "signin". Each
 * tab is a CMSigninListInnerFragment that owns a CMTrainSignInList and loads it through
 * CMSigninAdapter, either by flag or by train ID. The list reports back through
 * OnUpdateDataFinish, which ends the loading state and redraws the rows. The outer fragment builds
 * the pager, the toolbar title, the back navigation and a scan menu item. Tapping a row opens
 * CMSignInfoFragment with request code REUQEST_TO_INFO, and the scan item starts CaptureActivity
 * with request code 2. The current page's onFragmentResult handles both codes and reloads the
 * list.
 */
package com.soldenor.mlplayer.train;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.PageFragment;
import com.soldenor.mlplayer.business.CMTrainSignInList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.mlplayer.zxing.CaptureActivity;
import com.soldenor.zyhy.R;

import java.util.ArrayList;

public class CMSignListFragment extends BaseFragment {


    /**
     * 页面数组
     */
    public final static String[] TABS = {"nosignin", "signin"};
    //标题数组
    public final static int[] TITLES = new int[]{
            R.string.train_nosignin,
            R.string.train_signin,
    };
    private SmartTabLayout rbgTab = null;

    private ViewPagerCustom mViewPager = null;
    private MyAdapter mAdapter = null;
    /**
     * Nothing in this class changes it, so the pager always opens on tab 0, "nosignin".
     */
    private int mCurCheckPosition = 0;


    /**
     * The bundle may carry a "title" string, which onActivityCreated uses as the toolbar title.
     */
    public static CMSignListFragment newInstance(Bundle bd) {
        CMSignListFragment f = new CMSignListFragment();
        f.setArguments(bd);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_examcenter, container, false);
        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child fragment manager is used because the page fragments are nested inside this
        // fragment.
        mAdapter = new MyAdapter(getChildFragmentManager(), getActivity());

        String mTitle = null;
        if (getArguments() != null) {
            mTitle = getArguments().getString("title");
        }

        // A missing or empty "title" argument falls back to the train_mysignin string.
        if (mTitle == null || mTitle.length() == 0) {
            setTitle(getString(R.string.train_mysignin));
        } else {
            setTitle(mTitle);
        }


        // When hosted directly by CMMainUI the toolbar shows no left navigation; any other
        // activity gets a back arrow.
        if (getActivity() instanceof CMMainUI) {
            setLeftNavNone();
        } else {
            setLeftBack();
        }


        setMenu(R.menu.menu_scan);

        // The handler ignores which item was tapped, so every item in menu_scan opens the scanner.
        setMenuOnClick(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {


                Intent intent = new Intent(getActivity(), CaptureActivity.class);
                Bundle bd = new Bundle();
                bd.putInt("mode", 0);
                intent.putExtras(bd);
                ((BaseActivity) getActivity()).setmFragListener((CMSigninListInnerFragment)mAdapter.getItem(mViewPager.getCurrentItem()));
                ((BaseActivity) getActivity()).startActivityForResult(intent, 2);


                return true;
            }

        });


        // These lookups rely on getView() being set, which holds in onActivityCreated because
        // onCreateView always returns the inflated layout.
        rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
        mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerExam);

        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mCurCheckPosition);


        // The tab strip is bound last, after the pager already has its adapter and current item.
        rbgTab.setViewPager(mViewPager);

    }




    /**
     * Holds the four text views of one li_train_signin row and hands the click listener to
     * XRecyclerView's holder.
     */
    public static class ViewHolder extends XRecyclerView.ViewHolder {

        TextView textTitle;
        TextView textTime;
        TextView textAddr;
        TextView textState;

        public ViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
            super(itemView);
            textTitle = (TextView) itemView.findViewById(R.id.title);
            textTime = (TextView) itemView.findViewById(R.id.traintime);
            textAddr = (TextView) itemView.findViewById(R.id.address);
            textState = (TextView) itemView.findViewById(R.id.state);
            setOnItemClickListener(onItemClickListener);

        }

    }


    /**
     * One tab page. Its arguments decide whether it lists items by sign-in flag or by a single
     * train ID.
     */
    public static class CMSigninListInnerFragment extends PageFragment implements  IMCommon.IMUpdateDataListener, AdapterView.OnItemClickListener, BaseActivity.OnFragmentResultListener {

        private XRecyclerView mListView = null;
        private String mFlag = "";

        private String mTrainID = null;
        private CMTrainSignInList mSignInList = null;
        private CMSigninAdapter mSigninAdapter = null;
        /**
         * Set when onSelected runs before the view and adapter exist; onActivityCreated then
         * performs the postponed refresh once.
         */
        private boolean mNeedLoad = false;

        /**
         * Used by MyAdapter. mTrainID ends up "", so onRefresh requests by flag.
         */
        public static CMSigninListInnerFragment newInstance(String flag) {
            CMSigninListInnerFragment f = new CMSigninListInnerFragment();
            Bundle b = new Bundle();
            b.putString("flag", flag);
            f.setArguments(b);
            return f;
        }

        /**
         * Leaves mFlag as "", so onRefresh takes the train-ID request, and the "nosignin" branches
         * in onFragmentResult never run.
         */
        public static CMSigninListInnerFragment newInstanceByTrainID(String trainID) {
            CMSigninListInnerFragment f = new CMSigninListInnerFragment();
            Bundle b = new Bundle();
            b.putString("trainID", trainID);
            f.setArguments(b);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.list, container, false);
            return v;

        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Bundle bd = getArguments();
            if (bd != null) {
                // Missing keys default to "", so the later equals calls on mFlag never see null.
                mFlag = bd.getString("flag", "");
                mTrainID=bd.getString("trainID","");
            }

            // The list object lives with the fragment instance, so a recreated view reuses it; the
            // listener is still re-attached each time.
            if (mSignInList == null) {
                mSignInList = new CMTrainSignInList();
            }
            mSignInList.SetListener(this);

            mListView = (XRecyclerView) getView().findViewById(R.id.list);

            // The same object serves as the RecyclerView adapter and as the pull-to-refresh and
            // load-more listener.
            mSigninAdapter = new CMSigninAdapter(mSignInList, mFlag,mTrainID);

            mListView.setAdapter(mSigninAdapter);
            mListView.setmIXListViewListener(mSigninAdapter);

            if (mNeedLoad) {
                mNeedLoad = false;
                // The refresh is posted to the view's queue, so it runs on the main thread after
                // onActivityCreated returns.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView != null) {
                            mListView.refreshData();
                        }
                    }
                });
            }

        }

        @Override
        public void onDestroyView() {
            // Cancelling the request keeps a late load from reaching this page after its view is
            // gone; OnUpdateDataFinish also checks getView().
            if (mSignInList != null) {
                mSignInList.Cancel();
            }

            if (mListView != null) {
                // The adapter is detached and the reference cleared, so the posted refresh
                // runnables, which check mListView for null, then do nothing.
                mListView.setAdapter(null);
                mListView = null;
            }

            super.onDestroyView();
        }

        @Override
        protected void onSelected() {
            // If the page is already built it refreshes now; otherwise it only sets mNeedLoad for
            // onActivityCreated.
            if (getView() != null && mSigninAdapter != null) {
                mNeedLoad = false;
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView != null) {
                            mListView.refreshData();
                        }
                    }
                });
            } else {
                mNeedLoad = true;
            }

        }

        @Override
        public void OnUpdateDataProgress(int nPercent) {

        }

        @Override
        public void OnUpdateDataFinish(int Result) {
            // Ignores results that arrive after the view was destroyed, because mListView and the
            // adapter would no longer be usable.
            if (getView() != null) {
                mListView.finishLoad(Result);
                mSigninAdapter.notifyDataSetChanged();
                showCallbackMsg(Result);
            }
        }
        /**
         * Request code for the sign-in info dialog, kept apart from code 2, which the scanner
         * result uses.
         */
        public final static int REUQEST_TO_INFO = 1;
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

        @Override
        public void onFragmentResult(int requestCode, int resultCode, Intent data) {

            // Called before any branch, so changes made to items on the info page appear even when
            // no branch below matches.
            mSigninAdapter.notifyDataSetChanged();
            //签到报名
            if (requestCode == REUQEST_TO_INFO && mFlag.equals("nosignin")){
                // The "index" extra is -1 when there is no data or no extra, -2 after a submit
                // (full reload), and 0 or more for the row that signed in. For example, index 3
                // removes the fourth row locally and then reloads.
                int index =-1;
                if (data!=null){
                    index = data.getIntExtra("index",-1);
                }
                if (index==-2){//submit
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListView != null) {
                                mListView.refreshData();
                            }
                        }
                    });
                }
                if (index>=0){//success
                    mSignInList.RemoveSuccessItem(index);
                    mListView.refreshData();
                }

            }

            //扫码
            if (mFlag.equals("nosignin") && requestCode==2 && resultCode==Activity.RESULT_OK){
                // The reload is posted. signId is then read from the scanner result, and this read
                // assumes data is not null whenever the result is RESULT_OK.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListView != null) {
                            mListView.refreshData();
                        }
                    }
                });



                String id =data.getStringExtra("signId");


                // A non-empty scanned id opens the info page in the details area, passing 1 and -1
                // where a row click passes 0 and the row position.
                if (id!=null && id.length()!=0){
                    CMSignInfoFragment f = CMSignInfoFragment.newInstance(id,1,-1);
                    ((BaseActivity)getActivity()).PushFragmentToDetails(f);

                }

            }


        }

        /**
         * Reads rows straight from the page's shared CMTrainSignInList, so getItemCount and
         * onBindViewHolder always reflect that list's current contents.
         */
        public class CMSigninAdapter extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener {

            private CMTrainSignInList mSigninlist = null;
            private String mFlag = null;
            private String mTrainID=null;
            XRecyclerView.OnItemClickListener onItemClickListener = null;

            public CMSigninAdapter(CMTrainSignInList signList, String flag, String trainId) {
                mSigninlist = signList;
                mFlag = flag;
                mTrainID=trainId;


                // A row click stores the item in CMGlobal's mTrainUIData.signinItem. It then opens
                // the info page as a dialog for REUQEST_TO_INFO, and the result comes back to this
                // page's onFragmentResult.
                onItemClickListener = new XRecyclerView.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                    TTrainSignInItem item=(TTrainSignInItem)getItem(position);
                        if (item != null){
                            CMGlobal.getInstance().mTrainUIData.signinItem = item;
                            CMSignInfoFragment f = CMSignInfoFragment.newInstance(item.GetID(),0, position);
                            ((BaseActivity) getActivity()).startDialogFragmentForResult(f,REUQEST_TO_INFO, CMSigninListInnerFragment.this);
                        }
                    }
                };
            }


            @Override
            public int getItemCount() {
                // The constructor always receives the page's non-null list, so this call has a
                // list to read.
                return mSigninlist.size();
            }

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_train_signin, parent, false);


                return new ViewHolder(v, onItemClickListener);
            }


            public Object getItem(int position) {
                return mSigninlist.get(position);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {

                TTrainSignInItem item = (TTrainSignInItem) getItem(position);

                // Refresh() is called on the item before its flag, times and address are read.
                item.Refresh();

                // The green "signed in" state only shows when the item's flag is "signin" and this
                // page is not the signin tab. For example, such an item on a train-ID page shows
                // the state and its sign-in time, with the address hidden.
                if (item.GetFlag().equalsIgnoreCase("signin") && !mFlag.equalsIgnoreCase("signin")) {
                    holder.textState.setVisibility(View.VISIBLE);
                    String stateMsg = holder.itemView.getContext().getString(R.string.train_signedin);

                    holder.textState.setTextColor(getResources().getColor(R.color.state_success));
                    holder.textState.setText(stateMsg);

                    holder.textAddr.setVisibility(View.GONE);
                    holder.textTime.setText(holder.itemView.getContext().getString(R.string.train_signin_time) + item.GetSignInTime());
                }else {

                    holder.textAddr.setVisibility(View.VISIBLE);
                    holder.textState.setVisibility(View.GONE);
                    holder.textTime.setText(item.GetTime());
                    holder.textAddr.setVisibility(View.GONE);
                }


                holder.textTitle.setText(item.GetTitle());
                holder.textAddr.setText(item.GetAddress());


            }

            @Override
            public void onRefresh() {
                // An empty flag means the page was built by train ID, so the list is requested for
                // that train instead of by flag.
                if (TextUtils.isEmpty(mFlag)) {
                    mSigninlist.RequestApplyListByTrainID(mTrainID);
                } else {
                    mSigninlist.RequestTrainApplyList(mFlag);
                }
            }

            @Override
            public void onLoadMore() {
                mSigninlist.RequestMore();

            }

            @Override
            public boolean hasMore() {
                // Reports no more pages when the list is missing or has reached its end.
                return !(mSigninlist == null || mSigninlist.IsEnd());

            }
        }
    }

    /**
     * Builds the tab titles once from TITLES and keeps one page fragment per position, each made
     * from the matching TABS flag.
     */
    public static class MyAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments = new ArrayList<>();
        private ArrayList<String> mTitles = new ArrayList<>();

        public MyAdapter(FragmentManager fm, Context cxt) {
            super(fm);
            int count = TITLES.length;
            for (int i = 0 ; i < count; i++) {
                mTitles.add(cxt.getString(TITLES[i]));
            }
        }

        private Fragment newItem(int position) {
            Fragment fg =  CMSigninListInnerFragment.newInstance(TABS[position]);
            return fg;
        }

        /**
         * Returns the fragment cached for a position, creating it on first request. For example,
         * asking for position 1 first pads the cache with two nulls and fills index 1, while index
         * 0 stays null until it is requested.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f;
            if (mFragments.size() > position) {
                f = mFragments.get(position);
                if (f != null) {
                    return f;
                }
            }
            while (mFragments.size() <= position) {
                mFragments.add(null);
            }
            f = newItem(position);
            mFragments.set(position, f);
            return f;
        }

        @Override
        public int getCount() {
            return TABS.length;
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }
    }

}
