/*
 * Shows one training item as a strip of swipeable tab pages, one child fragment per tab. In mode 0
 * it reuses the item cached in CMGlobal and builds the tabs at once. Otherwise, or when nothing is
 * cached, it creates an item from the id argument and requests its info. OnUpdateDataFinish then
 * caches the item, builds the tabs through updateUi and asks CMSurveyList for the training's
 * surveys. When a survey is still undone, the back arrow and back key first show a one-time dialog
 * offering to jump to the survey tab.
 */
package com.soldenor.mlplayer.train;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMBrowserNewFragment;
import com.soldenor.mlplayer.CMCommentFragment;
import com.soldenor.mlplayer.CMExamCenterFragment;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMMainUI;
import com.soldenor.mlplayer.CMQAListFragment;
import com.soldenor.mlplayer.CMSurveyReportFragment;
import com.soldenor.mlplayer.business.CMSurveyList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.hudong.CMChatFragment;
import com.soldenor.mlplayer.hudong.RoomInfoWrap;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.ui.LinearLayoutCustom;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的培训分页数据界面
 */
public class CMMyTrainTabStripFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    /**
     * Pages come from mTabTitles. Each position's fragment is kept in mFragments, so this adapter
     * builds it only once.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments = new ArrayList<>();

        public MyAdapter(FragmentManager fm, Context cxt) {
            super(fm);
        }

        /**
         * Maps the tab's type, ignoring case, to a child fragment scoped to the training's ID. The
         * "info" type opens the browser's "news" category, and any unknown type falls back to the
         * course browser. It needs item to be set and mTabTitles to be filled.
         */
        private Fragment newItem(int position) {
            String tab = mTabTitles.get(position).type;
            Fragment fg;
            // Lower-casing lets the mixed-case types from updateUi, such as "Group", match these
            // labels.
            switch (tab.toLowerCase()) {
                case "course"://相关课程
                    fg = CMBrowserNewFragment.CMBrowserInnerFragment.newInstance(CMMyTrainTabStripFragment.this, "course", item.GetID(), 0, 1);
                    break;
                case "info"://相关资讯
                    fg = CMBrowserNewFragment.CMBrowserInnerFragment.newInstance(CMMyTrainTabStripFragment.this, "news", item.GetID(), 0, 1);
                    break;
                case "group"://群聊
                    RoomInfoWrap infoWrap = new RoomInfoWrap(item);
                    fg = CMChatFragment.newInstance(1, null, infoWrap, 1, item.GetID());
                    break;
                case "exam"://考试
                    fg = CMExamCenterFragment.CMEaxmCenterInnerFragment.newInstance(CMMyTrainTabStripFragment.this, R.string.examlist, 1, item.GetID());
                    break;
                case "exercise"://练习
                    fg = CMExamCenterFragment.CMEaxmCenterInnerFragment.newInstance(CMMyTrainTabStripFragment.this, R.string.exercisecategory, 1, item.GetID());
                    break;
                case "survey"://调查
                    fg = CMSurveyReportFragment.CMSurveyReportInnerFragment.newInstance(CMMyTrainTabStripFragment.this, "", item.GetID(), 0);
                    break;
                case "comment"://评论
                    fg = CMCommentFragment.newInstance("", item.GetID(), "train", "", true);
                    break;
                case "sign"://签到
                    fg = CMSignListFragment.CMSigninListInnerFragment.newInstanceByTrainID(item.GetID());
                    break;
                case "qa"://答疑
                    fg = CMQAListFragment.CMQaListInnerFragment.newInstance(CMMyTrainTabStripFragment.this, 1, item.GetID());
                    break;
                default:
                    fg = CMBrowserNewFragment.CMBrowserInnerFragment.newInstance(CMMyTrainTabStripFragment.this, "course", item.GetID(), 0, 1);
                    break;
            }
            return fg;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            // Return the cached fragment when this position already holds one.
            if (mFragments.size() > position) {
                f = mFragments.get(position);
                if (f != null) {
                    return f;
                }
            }
            // Pad with nulls so set() has a slot. For example, an empty list asked for position 2
            // grows to size 3 and then fills index 2.
            while (mFragments.size() <= position) {
                mFragments.add(null);
            }

            f = newItem(position);
            mFragments.set(position, f);
            return f;
        }

        @Override
        public int getCount() {
            // mTabTitles is null until updateUi runs, but the adapter is only attached to the
            // pager after updateUi has filled it.
            return mTabTitles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles.get(position).title;
        }
    }

    /**
     * Holds one tab: title is shown on the strip and type selects the page in newItem.
     */
    public static class TabBean {
        String title, type;
    }

    public List<TabBean> mTabTitles;
    private SmartTabLayout rbgTab = null;
    private ViewPagerCustom mViewPager = null;
    private MyAdapter mAdapter = null;
    /**
     * The page to select once the tabs are built, or after the survey dialog's confirm button.
     */
    private int mCurCheckPosition = 0;
    /**
     * The training item. After a successful load it is also stored in CMGlobal, so several
     * instances can share one object.
     */
    private TMyTrainItem item = null;
    /**
     * When 0, the cached item in CMGlobal is used instead of loading by id.
     */
    private int mode = 0;
    /**
     * When true, the view opens on the group chat tab.
     */
    private boolean flag = false;
    private String mID = null;
    private LinearLayoutCustom flingcontainer = null;
    private CMSurveyList mSurveyList = null;
    /**
     * Page index of the survey tab. It stays -1 when there is none, which keeps the survey dialog
     * from showing.
     */
    private int surveyIndex = -1;
    /**
     * Set by the survey list callback or setHasSurvey. This code never resets it to false.
     */
    boolean hasSurvey = false;

    public CMMyTrainTabStripFragment() {
    }

    /**
     * Creates the fragment with its arguments, which onCreate reads back. Use this instead of the
     * empty constructor.
     */
    public static CMMyTrainTabStripFragment newInstance(String id, int mode, boolean flag) {
        CMMyTrainTabStripFragment f = new CMMyTrainTabStripFragment();
        Bundle bd = new Bundle();
        bd.putString("id", id);
        bd.putInt("mode", mode);
        bd.putBoolean("flag", flag);
        f.setArguments(bd);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is used without a null check, so the fragment must come from newInstance.
        mID = getArguments().getString("id");
        mode = getArguments().getInt("mode", 0);
        flag = getArguments().getBoolean("flag", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_examcenter, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses the child fragment manager, so the tab pages belong to this fragment and not to the
        // activity.
        mAdapter = new MyAdapter(getChildFragmentManager(), getActivity());

        // Inside CMMainUI there is no left button. Elsewhere the back arrow tries the survey
        // dialog first and closes only when none was shown.
        if (getActivity() instanceof CMMainUI) {
            setLeftNavNone();
        } else {
            setLeftBack();
            setLeftOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //显示调查框
                    if (!showSurveyDialog())
                        finish();
                }
            });
        }
        flingcontainer = (LinearLayoutCustom) getView().findViewById(R.id.flingcontainer);
        rbgTab = (SmartTabLayout) getView().findViewById(R.id.radiogroup);
        rbgTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the first and last pages hand flings to the activity, so a swipe past
                // either edge reaches it while middle pages keep swipes for the pager. Only a
                // DetailActivity host receives them.
                if (position > 0 && position < mAdapter.getCount() - 1) {
                    flingcontainer.setOnFlingListener(null);
                } else if (getActivity() instanceof DetailActivity) {
                    flingcontainer.setOnFlingListener((DetailActivity) getActivity());
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The strip stays hidden unless updateUi finds a well-formed tab list.
        rbgTab.setVisibility(View.GONE);

        mViewPager = (ViewPagerCustom) getView().findViewById(R.id.contentViewPagerExam);

        // Inside the listener, item is the tapped MenuItem and not the training field. Any tap
        // pushes the training info page.
        setMenu(R.menu.menu_traininfo);
        setMenuOnClick(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                BaseFragment fragment = CMMyTrainInfoFragment.newInstance();
                ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                return true;
            }
        });

        // The callback marks hasSurvey only while the view exists and at least one survey is
        // undone.
        mSurveyList = new CMSurveyList(new IMCommon.IMUpdateDataListener() {
            @Override
            public void OnUpdateDataProgress(int nPercent) {

            }

            @Override
            public void OnUpdateDataFinish(int Result) {
                //在此判断是否有未完成的调查
                if (getView() != null && mSurveyList.GetUnDoCount() > 0) {
                    hasSurvey = true;
                }
            }
        });

        // Mode 0 reuses the cached item. If no item is cached, the branch below loads one by id.
        if (mode == 0) {
            item = CMGlobal.getInstance().mTrainUIData.mytrainItem;
        }

        if (item == null) {
            item = new TMyTrainItem();
            // With an empty id the item stays blank and nothing is requested, so the tabs never
            // appear.
            if (mID != null && mID.length() != 0) {
                item.SetID(mID);
                // The listener is registered before the request so the result reaches
                // OnUpdateDataFinish.
                item.SetListener(this, null);
                loadTrainInfo();
            }
        } else {
            // A cached item already holds its info, so the tabs are built at once and only the
            // surveys are fetched.
            item.SetListener(this, null);
            updateUi();
            mSurveyList.GetTrainSurveyList(mID, false);
        }
    }

    private void loadTrainInfo() {
        // The wait dialog is shown only when RequestInfo reports that a request started.
        // OnUpdateDataFinish dismisses it.
        if (item.RequestInfo())
            startWait();
    }

    private void updateUi() {
        setTitle(item.GetTitle());
        if (mTabTitles == null)
            mTabTitles = new ArrayList<>();
        mTabTitles.clear();
        // The expected form is "titles|types", each part comma-separated with equal counts. For
        // example, "Courses,Chat,Survey|course,group,survey" with no room ID gives pages
        // Courses(0) and Survey(1), so surveyIndex is 1. Any other shape leaves mTabTitles empty
        // and the pager without an adapter.
        String[] tabStrs = item.GetTabList().split("\\|");
        int groupIndex = -1;
        if (tabStrs.length == 2) {
            String[] tabTitles = tabStrs[0].split(",");
            String[] tabTypes = tabStrs[1].split(",");
            if (tabTitles.length == tabTypes.length) {
                for (int i = 0; i < tabTitles.length; i++) {
                    // A group tab is kept only when the item has a non-empty room ID. All other
                    // types are always kept.
                    if ((item.GetRoomID() != null && item.GetRoomID().length() != 0) || !tabTypes[i].equalsIgnoreCase("Group")) {
                        TabBean bean = new TabBean();
                        bean.title = tabTitles[i];
                        bean.type = tabTypes[i];
                        mTabTitles.add(bean);
                        if(tabTypes[i].equalsIgnoreCase("Group")){
                            // Group tabs are either all kept or all dropped, so whenever this is
                            // set, i equals the page position. If there are several group tabs,
                            // the last one wins.
                            groupIndex = i;
                        }
                        if(tabTypes[i].equalsIgnoreCase("survey")){
                            // 页面下标，跳过的群聊页不计入
                            surveyIndex = mTabTitles.size() - 1;
                        }
                    }
                }

                // The adapter is attached only after mTabTitles is filled, and the strip is then
                // bound to the pager.
                rbgTab.setVisibility(View.VISIBLE);
                mViewPager.setAdapter(mAdapter);
                rbgTab.setViewPager(mViewPager);
                // When flag is set the view opens on the group tab. If there is none, it shows a
                // toast and falls back to the first page.
                if(flag){
                    if(groupIndex >= 0){
                        mCurCheckPosition = groupIndex;
                    }
                    else {
                        mCurCheckPosition = 0;
                        toastShow(R.string.train_group_notexist);
                    }
                }
                else
                    mCurCheckPosition = 0;
                // Posting defers the selection until the current setup pass on the view's queue
                // has finished.
                getView().post(new Runnable() {
                    @Override
                    public void run() {
                        mViewPager.setCurrentItem(mCurCheckPosition);
                    }
                });
            }
        }
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // A result that arrives after the view is gone is ignored.
        if (getView() == null)
            return;

        cancelWait();

        // toastStr is reset on every result and set only for codes 4, -33 and -26, which this code
        // maps to the "training does not exist" message.
        toastStr = null;
        if (Result == 0) {
            // Caching the item on success lets later mode-0 instances skip the request.
            CMGlobal.getInstance().mTrainUIData.mytrainItem = item;
            updateUi();
            mSurveyList.GetTrainSurveyList(mID, false);
        } else if (Result == 4 || Result == -33 || Result == -26) {
            toastStr = getString(R.string.mytrain_notexist);
        }

        showCallbackMsg(Result);
    }

    @Override
    public boolean onBackPressed() {
        // The back press is consumed while the survey dialog is shown.
        if(showSurveyDialog()) {
            return true;
        }
        else
            return super.onBackPressed();
    }

    private boolean showSurveyDialog(){
        // Shows the dialog once per item, and only when an undone survey and a survey tab both
        // exist. The shown mark is set before the dialog opens. Confirm jumps to the survey page,
        // and cancel closes the view. The dialog cannot be dismissed any other way. Returns true
        // when it was shown, so callers skip closing.
        if(hasSurvey && surveyIndex >= 0 && !item.GetSurveyShow()) {
            item.SetSurveyShow(true);
            DialogUtils.createAlertDialog(getActivity()).setMessage(R.string.train_survey_message)
                    .setPositiveButton(R.string.train_survey_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mCurCheckPosition = surveyIndex;
                            mViewPager.setCurrentItem(mCurCheckPosition);
                        }
                    }).setNegativeButton(R.string.train_survey_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setCancelable(false)
                    .show();
            return true;
        }
        return false;
    }

    /**
     * Lets a caller mark an undone survey without waiting for the survey list callback.
     */
    public void setHasSurvey(boolean hasSurvey) {
        this.hasSurvey = hasSurvey;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers on every resume, because another instance sharing the cached item may have
        // set its own listener.
        if(item != null) {
            item.SetListener(this, null);
        }
    }

    @Override
    public void onDestroy() {
        // Clears the listener so the item stops calling back into a destroyed fragment. item may
        // still be null if the view was never set up.
        if(item != null) {
            item.SetListener(null, null);
        }
        super.onDestroy();
    }
}
