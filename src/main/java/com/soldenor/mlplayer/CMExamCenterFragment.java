/*
 * Shows an exam center screen: a tab strip over a pager whose pages come from a resource array of
 * string ids, each page being a list that shows exams or exercises depending on that id. The outer
 * fragment builds the pager adapter in onCreate, wires the pager and tab strip in
 * onActivityCreated, and hides the tabs when there is only one page. Each inner page loads through
 * CMExamList or CMExerciseList with itself as listener, and reloads when its tab is selected.
 * Tapping a row stores the item and its list in CMGlobal's shared exam/exercise UI data, then
 * opens CMSurveyMedelFragment as a dialog for result. That result may remove the row or trigger a
 * refresh, and the uncompleted tab can offer to resubmit exam submissions that failed earlier.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMExam;
import com.soldenor.mlplayer.business.CMExamFailedList;
import com.soldenor.mlplayer.business.CMExamFailedListItem;
import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.CMExerciseList;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMItem;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.ui.ViewPagerCustom;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.smarttablayout.SmartTabLayout;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.zyhy.R;

import java.util.ArrayList;

/**
 * Host fragment holding the title bar setup, the tab strip and the pager; the pages themselves are
 * CMEaxmCenterInnerFragment instances created by MyAdapter.
 */
public class CMExamCenterFragment extends BaseFragment {
    /**
     * Page shown when the pager is first attached; nothing in this class writes it after
     * initialisation, so the first tab is selected.
     */
    private int mCurCheckPosition = 0;

    /**
     * Built once in onCreate rather than per view, so the cached page fragments outlive a view
     * teardown and recreation.
     */
    private MyAdapter mAdapter = null;

    private SmartTabLayout rbgTab = null;
    private ViewPagerCustom mViewPager = null;

    static class ViewFirstLoading {
        ProgressBar pbar;
        TextView txt;
    }

    /**
     * Shared CMMyInfo singleton; it is taken lazily in onActivityCreated and its pending work is
     * cancelled in onDestroyView.
     */
    private CMMyInfo m_pCategory;//分类管理器

    /**
     * Only the bundle is attached as arguments; onActivityCreated reads its "title" key to choose
     * the screen title.
     */
    static public CMExamCenterFragment newInstance(int index, Bundle bd) {
        CMExamCenterFragment f = new CMExamCenterFragment();
        f.setArguments(bd);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the child fragment manager so the page fragments belong to this fragment instead of
        // the activity.
        mAdapter = new MyAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_examcenter, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Title comes from the "title" argument; a null or empty value falls back to the
        // examcenter string.
        String strTitle = null;
        if (getArguments() != null) {
            strTitle = getArguments().getString("title");
        }
        if (strTitle != null && strTitle.length() > 0) {
            setTitle(strTitle);
        } else {
            setTitle(getString(R.string.examcenter));
        }
        // Inside CMMainUI the screen is a top-level tab and gets no left navigation button; in any
        // other activity it gets a back button.
        if (getActivity() instanceof CMMainUI) {
            setLeftNavNone();
        } else {
            setLeftBack();
        }

        if (m_pCategory == null) {
            m_pCategory = CMMyInfo.GetInstance();
        }

        rbgTab = (SmartTabLayout)getView().findViewById(R.id.radiogroup);
        mViewPager = (ViewPagerCustom)getView().findViewById(R.id.contentViewPagerExam);

        // Adapter is set before the current item and before the tab strip is bound, because the
        // tab strip reads page count and titles from the pager's adapter.
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mCurCheckPosition);
        rbgTab.setViewPager(mViewPager);

        // With a single page the tab strip carries no choice, so it is removed from layout
        // entirely.
        if (mAdapter.getCount() == 1) {
            rbgTab.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter before dropping the reference lets the pager release its page
        // views; the CMMyInfo request is cancelled so it does not outlive the view.
        if (mViewPager != null) {
            mViewPager.setAdapter(null);
            mViewPager = null;
        }
        if (m_pCategory != null) m_pCategory.Cancel();

        rbgTab = null;
        super.onDestroyView();
    }

    /**
     * One pager page: a pull-to-refresh list whose content and click behaviour depend on mType,
     * the string resource id passed as "index". It is the data listener for its list object and
     * the result listener for the dialog fragment it opens.
     */
    static public class CMEaxmCenterInnerFragment extends PageFragment implements IMCommon.IMUpdateDataListener, BaseActivity.OnFragmentResultListener {
        private XRecyclerView mlistView = null;
        /**
         * Scratch value overwritten on every getItemCount call; its starting value of -1 is never
         * read.
         */
        private int nCount = -1;
        private CMExamListAdapter mEAdapter;
        private CMExamList m_pExamList;
        private CMExerciseList m_Exercise;
        /**
         * 0 loads the full list, 1 loads the list for the training id held in sTrainId.
         */
        private int mode = 0; //0 表示直接获取列表,1表示根据培训id获取列表
        /**
         * Set when onSelected runs before the view or adapter exist, so onActivityCreated can
         * start the load later; cleared once a load is posted.
         */
        private boolean mNeedLoad = false;
        private String sTrainId = "";
        /**
         * Adapter position of the last tapped exam row, used by onFragmentResult to drop that row;
         * exercise taps leave it unchanged, and -1 means no exam row has been tapped.
         */
        private int currIndex = -1;

        public CMEaxmCenterInnerFragment() {
        }
        @SuppressLint("all")
        public CMEaxmCenterInnerFragment(BaseFragment parent) {
            super(parent);
        }

        /**
         * Row views for li_examlist; the click handler reads the fragment's adapter and type,
         * which is why this is an inner (non-static) class.
         */
        public class ViewHolder extends XRecyclerView.ViewHolder{
            TextView text,detail,tag;
            public ViewHolder(View itemView) {
                super(itemView);

                text = (TextView)itemView.findViewById(R.id.text);
                detail = (TextView)itemView.findViewById(R.id.detail);
                tag = (TextView)itemView.findViewById(R.id.tag);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Looks the item up by current adapter position at click time rather than
                        // at bind time, so a moved or refreshed row yields the item it now shows.
                        Object item = mEAdapter.getItem(ViewHolder.this.getAdapterPosition());
                        if (item == null) return;

                        // mType is a string resource id, so the cases match the tab title ids;
                        // exam rows and exercise rows open the same fragment with a different
                        // second argument (3 and 2).
                        switch (mType) {
                            case R.string.examlist:
                            case R.string.examlist_completed:
                            case R.string.examlist_uncomplete:
                                // Recorded before the dialog opens so the returned result can
                                // locate this row.
                                currIndex = ViewHolder.this.getAdapterPosition();
                                TExamListItem examitem = (TExamListItem) item;
                                // The item and its owning list go into the shared CMGlobal UI data
                                // before the dialog is started; both are overwritten by the next
                                // tap.
                                CMGlobal.getInstance().mExamExeciseUIData.examitem = examitem;
                                CMGlobal.getInstance().mExamExeciseUIData.examelist = m_pExamList;

                                // Request code 1 and this fragment as listener route the dialog's
                                // outcome back to onFragmentResult.
                                CMSurveyMedelFragment frag = CMSurveyMedelFragment.newInstance(0, 3, examitem.GetID(), null);
                                ((BaseActivity)getActivity()).startDialogFragmentForResult(frag, 1, CMEaxmCenterInnerFragment.this);
                                break;
                            case R.string.exercisecategory:
                                TExerciseListItem execise = (TExerciseListItem) item;
                                CMGlobal.getInstance().mExamExeciseUIData.exciseitem = execise;
                                CMGlobal.getInstance().mExamExeciseUIData.exexiselist = m_Exercise;
                                CMSurveyMedelFragment fragment = CMSurveyMedelFragment.newInstance(0, 2, execise.GetID(), null);
                                ((BaseActivity)getActivity()).startDialogFragmentForResult(fragment, 1, CMEaxmCenterInnerFragment.this);
                                break;
                        }
                    }
                });
            }
        }
        /**
         * Supplies rows for both exam and exercise lists and also answers the XRecyclerView's
         * refresh, load-more and has-more callbacks.
         */
        private class CMExamListAdapter extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener {

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_examlist, parent, false);
                return new ViewHolder(v);
            }

            @Override
            public void onBindViewHolder(ViewHolder holder, int position) {
                // Holders are recycled, so the status tag is cleared first; exercise rows and
                // unfinished exams never set it, and would otherwise show a stale tag.
                holder.tag.setText("");
                String sDetail = "";
                switch (mType) {
                    case R.string.examlist:
                    case R.string.examlist_completed:
                    case R.string.examlist_uncomplete:
                        TExamListItem exam = (TExamListItem)getItem(position);

                        // An exam counts as finished when it has a non-empty completion time; the
                        // detail line is then score text followed by the completion text.
                        if (exam.GetCompletetime() != null && exam.GetCompletetime().length() > 0) {
                            if (exam.GetCompletetime().equals("")) {
                                sDetail = getString(R.string.exam_examlist_detail3, getString(R.string.examjustnow));
                            } else {
                                sDetail = getString(R.string.exam_examlist_detail3, exam.GetCompletetime());
                            }
                            // A score of -1 means not yet marked and is shown as "***" with the
                            // marking tag; otherwise the score is compared with the pass mark. For
                            // example with pass mark 60, 72.5 gets the pass tag in the success
                            // colour and 59 gets the not-passed tag in the error colour.
                            float fScore = Float.parseFloat(exam.GetTestscores());
                            if (fScore == -1) {
                                sDetail = getString(R.string.exam_examlist_detail2, "***") + sDetail;
                            } else {
                                sDetail = getString(R.string.exam_examlist_detail2, String.valueOf(fScore)) + sDetail;
                            }
                            if (fScore == -1) {
                                holder.tag.setTextColor(getResources().getColor(R.color.text_important));
                                holder.tag.setText(getString(R.string.exam_disable_marking));
                            } else if (fScore >= exam.GetPassmark()) {
                                holder.tag.setTextColor(getResources().getColor(R.color.state_success));
                                holder.tag.setText(getString(R.string.exam_disable_pass));
                            } else {
                                holder.tag.setTextColor(getResources().getColor(R.color.state_error));
                                holder.tag.setText(getString(R.string.train_applied_nopass1));
                            }
                        } else {
                            // Unfinished exams show duration and expiry instead of score.
                            sDetail = getString(R.string.exam_examlist_detail1, exam.GetDuration(), exam.GetExpireDate());
                        }
                        holder.text.setText(exam.GetTitle());
                        // Detail strings are run through Html.fromHtml, so markup in the string
                        // resources is rendered rather than shown literally.
                        holder.detail.setText(Html.fromHtml(sDetail));
                        break;
                    case R.string.exercisecategory:
                        TExerciseListItem item = (TExerciseListItem)getItem(position);

                        // Exercise rows show completed count against question count.
                        sDetail = String.format(getString(R.string.exam_exercise_detail), item.GetCompleteCount(), item.GetQuestioncount());
                        holder.text.setText(item.GetTitle());
                        holder.detail.setText(Html.fromHtml(sDetail));
                        break;
                }
            }

            @Override
            public int getItemCount() {
                // Recomputed on each call from the current list, giving 0 when the list has not
                // been created or the type matches no case.
                nCount = 0;
                switch (mType) {
                    case R.string.examlist:
                    case R.string.examlist_completed:
                    case R.string.examlist_uncomplete:
                        if (m_pExamList != null) nCount = m_pExamList.size();
                        break;
                    case R.string.exercisecategory:
                        if (m_Exercise != null) nCount = m_Exercise.size();
                        break;
                }
                return nCount;
            }

            /**
             * Fetches the row's item and calls Refresh on its list for that item on every lookup,
             * including each bind and click; an unknown type yields null. It relies on the list
             * existing, which holds whenever getItemCount reported a row.
             */
            public Object getItem(int position) {
                CMItem item = null;
                switch (mType) {
                    case R.string.examlist:
                    case R.string.examlist_completed:
                    case R.string.examlist_uncomplete:
                        TExamListItem examItem = m_pExamList.get(position);
                        m_pExamList.Refresh(examItem);
                        item = examItem;
                        break;
                    case R.string.exercisecategory:
                        TExerciseListItem exerciseItem = m_Exercise.get(position);
                        item = exerciseItem;
                        m_Exercise.Refresh(exerciseItem);
                        break;
                }
                return item;
            }

            /**
             * Pull-to-refresh restarts the load from scratch through LoadData.
             */
            @Override
            public void onRefresh() {
                LoadData(true);
            }

            /**
             * Asks the current list for its next batch; completion arrives through
             * OnUpdateDataFinish like any other load.
             */
            @Override
            public void onLoadMore() {
                switch (mType) {
                    case R.string.examlist:
                    case R.string.examlist_completed:
                    case R.string.examlist_uncomplete:
                        m_pExamList.RequestMore();
                        break;
                    case R.string.exercisecategory:
                        m_Exercise.RequestMore();
                        break;
                }
            }

            /**
             * No more pages when the list does not exist yet or reports IsEnd.
             */
            @Override
            public boolean hasMore() {
                boolean bRet = false;
                switch (mType) {
                    case R.string.examlist:
                    case R.string.examlist_completed:
                    case R.string.examlist_uncomplete:
                        bRet = m_pExamList != null && !m_pExamList.IsEnd();
                        break;
                    case R.string.exercisecategory:
                        bRet = m_Exercise != null && !m_Exercise.IsEnd();
                        break;
                }
                return bRet;
            }
        }

        /**
         * Full-list page: type goes in "index" and mode is 0.
         */
        public static CMEaxmCenterInnerFragment newInstance(BaseFragment parent, int type) {
            CMEaxmCenterInnerFragment f = new CMEaxmCenterInnerFragment(parent);
            Bundle bd = new Bundle();
            bd.putInt("index", type);
            bd.putInt("mode", 0);
            f.setArguments(bd);
            return f;
        }
        /**
         * Training-scoped page: stores mode 1 and the training id, which LoadData then passes to
         * the GetTrainList requests.
         */
        public static CMEaxmCenterInnerFragment newInstance(BaseFragment parent, int type, int mode, String sid) {
            CMEaxmCenterInnerFragment f = new CMEaxmCenterInnerFragment(parent);
            Bundle bd = new Bundle();
            bd.putInt("index", type);
            bd.putInt("mode", 1);
            bd.putString("id", sid);
            f.setArguments(bd);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.list, container, false);
            return v;
        }
        /**
         * Pending list requests are cancelled and the adapter detached before the view goes;
         * OnUpdateDataFinish also checks getView() for callbacks that still arrive.
         */
        @Override
        public void onDestroyView() {
            if (m_pExamList != null) m_pExamList.Cancel();
            if (m_Exercise != null) m_Exercise.Cancel();
            if(mlistView!= null) {
                mlistView.setAdapter(null);
                mlistView = null;
            }
            super.onDestroyView();
        }

        /**
         * Tab type read from the "index" argument; it stays 0 without arguments, and then no case
         * in the adapter or LoadData matches.
         */
        private int mType;
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Bundle bd = getArguments();
            if (bd != null) {
                // A missing id becomes "" so GetTrainList is never given null.
                sTrainId = bd.getString("id");
                if (sTrainId == null) sTrainId = "";
                mode = getArguments().getInt("mode", 0);
                mType = bd.getInt("index");
            }
            mlistView = (XRecyclerView)getView().findViewById(R.id.list);

            // Created only once, so the adapter and its lists survive when the view is destroyed
            // and rebuilt.
            if (mEAdapter == null) mEAdapter = new CMExamListAdapter();
            mlistView.setAdapter(mEAdapter);
            mlistView.setmIXListViewListener(mEAdapter);

            // Only a default branch exists, so every type honours a deferred load, and only while
            // the list is still empty. The refresh is posted so it runs after the view is attached
            // and laid out.
            switch (mType) {
                default:
                    if (mNeedLoad) {
                        if (mEAdapter.getItemCount() <= 0) {
                            mNeedLoad = false;
                            getView().post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mlistView != null) {
                                        mlistView.refreshData();
                                    }
                                }
                            });
                        }
                    }
                    break;
            }
        }
        /**
         * Rebinding on resume runs getItem again, so each visible item is refreshed from its list
         * after returning from another screen.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (mEAdapter != null) {
                mEAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Creates the list object on first use and sets this fragment as listener on every call so
         * results reach OnUpdateDataFinish. The all and completed exam tabs call with true, the
         * uncompleted tab with false; bRefresh is not passed on.
         */
        public void LoadData(boolean bRefresh) {
            switch (mType) {
                case R.string.examlist:
                    if (m_pExamList == null) m_pExamList = new CMExamList();
                    m_pExamList.SetListener(this);
                    if (mode == 1) {
                        m_pExamList.GetTrainList(sTrainId, true);
                    } else {
                        m_pExamList.GetList(true);
                    }
                    break;
                case R.string.examlist_completed:
                    if (m_pExamList == null) m_pExamList = new CMExamList();
                    m_pExamList.SetListener(this);
                    if (mode == 1) {
                        m_pExamList.GetTrainList(sTrainId, true);
                    } else {
                        m_pExamList.GetList(true);
                    }
                    break;
                case R.string.examlist_uncomplete:
                    if (m_pExamList == null) m_pExamList = new CMExamList();
                    m_pExamList.SetListener(this);
                    if (mode == 1) {
                        m_pExamList.GetTrainList(sTrainId, false);
                    } else {
                        m_pExamList.GetList(false);
                    }
                    break;
                case R.string.exercisecategory:
                    if (m_Exercise == null) m_Exercise = new CMExerciseList();
                    m_Exercise.SetListener(this);
                    // The exercise case reads mode from the arguments again instead of using the
                    // field set in onActivityCreated.
                    mode = getArguments().getInt("mode", 0);
                    if (mode == 1) {
                        m_Exercise.GetTrainList(sTrainId);
                    } else {
                        m_Exercise.GetList();
                    }
                    break;
            }
        }

        @Override
        public void OnUpdateDataProgress(int nPercent) {}
        /**
         * Ignored once the view is gone. Otherwise it closes the wait dialog, ends the list's
         * refresh or load-more state with the result code, redraws the rows and reports the
         * result.
         */
        @Override
        public void OnUpdateDataFinish(int Result) {
            if (getView() != null) {
                cancelWait();
                mlistView.finishLoad(Result);
                mEAdapter.notifyDataSetChanged();
                showCallbackMsg(Result);
            }
        }

        /**
         * Runs when this page's tab becomes selected. Online, the uncompleted tab first offers
         * resubmission of the first failed exam. Exercise lists load only while empty, other lists
         * reload every time; without a view or adapter the load is deferred through mNeedLoad.
         */
        @Override
        protected void onSelected() {
            CMGeneral general = new CMGeneral();
            if (!general.IsOffline() && mType == R.string.examlist_uncomplete) {
                createDialog(0);
            }

            if (getView() != null && mEAdapter != null) {
                switch (mType) {
                    case R.string.exercisecategory:
                        if (mEAdapter.getItemCount() == 0) {
                            mNeedLoad = false;
                            getView().post(new Runnable() {
                                @Override
                                public void run() {
                                    //复习页面也设置为下拉刷新,获取最新完成数
                                    if (mlistView != null) {
                                        mlistView.refreshData();
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        mNeedLoad = false;
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                //复习页面也设置为下拉刷新,获取最新完成数
                                if (mlistView != null) {
                                    mlistView.refreshData();
                                }
                            }
                        });

                        break;
                }
            } else {
                mNeedLoad = true;
            }
        }

        /**
         * An exam can only leave its tab in one direction: completing removes it from the
         * uncompleted tab, and becoming uncompleted removes it from the completed tab, followed by
         * a reload. RESULT_DOREFRESH just reloads; every result ends with a redraw.
         */
        @Override
        public void onFragmentResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    boolean bCompleted = data.getBooleanExtra("iscompleted", false);
                    //判断完成
                    if (mType == R.string.examlist_uncomplete && bCompleted) { //只能从未完成 -> 已完成
                        if (currIndex != -1) {
                            m_pExamList.RemoveItem(currIndex);
                            mlistView.refreshData();
                        }
                    } else if (mType == R.string.examlist_completed && !bCompleted) { //只能从已完成 -> 未完成
                        if (currIndex != -1) {
                            m_pExamList.RemoveItem(currIndex);
                            mlistView.refreshData();
                        }
                    }
                }
            } else if (resultCode == CMExamExerciseFragment.RESULT_DOREFRESH) {
                if (mlistView != null) {
                    mlistView.refreshData();
                }
            }
            mEAdapter.notifyDataSetChanged();
        }

        /**
         * Reloads the failed-submission list from storage and, if an entry exists at index, asks
         * whether to resubmit it. Cancelling does nothing further. After a successful resubmission
         * and its confirmation, the method calls itself with the same index, so with three failed
         * entries and index 0 the user is led through them one after another as each success
         * removes the current entry.
         */
        public void createDialog(final int index) {
            final CMExamFailedList failedList = CMExamFailedList.GetInstance();
            failedList.LoadFromDB();
            if (failedList.GetItemCount() > index) {
                final CMExamFailedListItem failedListItem = new CMExamFailedListItem();
                failedList.GetItem(index, failedListItem);
                DialogUtils.createAlertDialog(getActivity()).
                        setMessage(getString(R.string.exam_commit_fail2, failedListItem.GetTitle())).
                        setPositiveButton(R.string.commitexamagain, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A fresh CMExam is built per attempt; its result listener is set
                                // before the id is assigned, the saved answers are loaded and
                                // Commit runs, so the outcome is always caught.
                                final CMExam cmExam = new CMExam();
                                cmExam.SetListener(null, new IMCommon.IMSimpleResultListener() {
                                    @Override
                                    public void OnRequestFinish(int Result) {
                                        cancelWait();
                                        if (Result == 0) {
                                            // The failed entry is dropped only on result 0; any
                                            // other result keeps it and offers a retry.
                                            failedList.RemoveItem(failedListItem);
                                            DialogUtils.createAlertDialog(getActivity()).
                                                    setMessage(R.string.commitexamsuccess).
                                                    setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            getView().post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (mlistView != null) {
                                                                        mlistView.refreshData();
                                                                    }
                                                                }
                                                            });
                                                            // Chained after the OK tap so the next failed entry
                                                            // is offered only once this confirmation is
                                                            // dismissed.
                                                            createDialog(index);
                                                        }
                                                    }).setCancelable(false).create().show();

                                        } else {
                                            DialogUtils.createAlertDialog(getActivity()).
                                                    setMessage(R.string.exam_commit_fail).
                                                    setPositiveButton(R.string.commitexamagain, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            if (cmExam != null) {
                                                                // The retry commits the same CMExam again, reusing
                                                                // its loaded answers and its listener, so success or
                                                                // failure comes back to this same callback.
                                                                cmExam.Commit();
                                                                startWait(getString(R.string.committing), new DialogInterface.OnCancelListener() {
                                                                    @Override
                                                                    public void onCancel(DialogInterface dialog) {
                                                                        // Cancelling the wait dialog stops the submission
                                                                        // only while it is still running.
                                                                        if (cmExam.IsRunning()) {
                                                                            cmExam.Cancel();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }).setNegativeButton(R.string.cancel, null).create().show();
                                        }

                                    }
                                });
                                cmExam.setExamId(failedListItem.GetID());
                                cmExam.LoadFromDB();
                                cmExam.Commit();
                                startWait(getString(R.string.committing), new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (cmExam.IsRunning()) {
                                            cmExam.Cancel();
                                        }
                                    }
                                });

                            }
                        }).setNegativeButton(R.string.cancel, null).create().show();
            }

        }
    }

    /**
     * Pages and titles come from the string ids in R.array.tab_exam_title; each id becomes both
     * the tab title and the type of the inner fragment at that position.
     */
    private class MyAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
        private ArrayList<Integer> ids = null;

        public MyAdapter(FragmentManager fm) {
            super(fm);
            // The TypedArray is recycled after the ids are copied into the list; getResourceId
            // returns 0 for an entry that is not a resource.
            TypedArray menuArray = getResources().obtainTypedArray(R.array.tab_exam_title);
            int count = menuArray.length();
            ids = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int strId = menuArray.getResourceId(i, 0);
                ids.add(strId);
            }
            menuArray.recycle();
        }

        private Fragment newItem(int position) {
            Fragment fg = CMEaxmCenterInnerFragment.newInstance(CMExamCenterFragment.this, ids.get(position));
            return fg;
        }

        /**
         * Caches one fragment per position and pads the cache with nulls up to the requested
         * index. For example, asking for position 2 on an empty cache adds three nulls, then fills
         * index 2 with a new fragment.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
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
            // Page count equals the number of ids in the resource array, which onActivityCreated
            // uses to hide the tabs when it is 1.
            return ids.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(ids.get(position));
        }
    }
}
