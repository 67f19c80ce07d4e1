/*
 * Lists pending tasks from a CMTaskList and picks each row's icon and detail dialog from its flag:
 * exam, mysignin or train_signin, or survey. Tapping a row records its index and opens the
 * matching dialog for a result. A successful result removes that row, unless it is an exam
 * reported as not completed. The task list and the adapter are kept when the view is rebuilt, and
 * a load starts only when the list is empty. Load results come back through OnUpdateDataFinish.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMItem;
import com.soldenor.mlplayer.business.CMTaskList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.train.CMSignInfoFragment;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.zyhy.R;

public class CMTaskListFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener, IMCommon.IMUpdateDataListener{
    /**
     * Request code used when opening the detail dialog of any task.
     */
    public final static int REQUEST_CODE_DETAIL = 1;

    CMTaskList mTaskList = null;
    String mTitle = null;
    XRecyclerView recyclerView = null;
    RecyclerAdpater mAdapter = null;
    /**
     * Index of the row whose dialog is open, or -1. It is set on every tap, even when no dialog is
     * started.
     */
    private int choiseIndex = -1;

    public static CMTaskListFragment newInstance(String title){
        CMTaskListFragment f = new CMTaskListFragment();
        Bundle bd = new Bundle();
        bd.putString("title", title);
        f.setArguments(bd);
        return f;
    }

    public CMTaskListFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle bd = getArguments();
        if(bd != null){
            mTitle = bd.getString("title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ui_homepage_layout, container, false);
        return v;
    }

    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        setLeftBack();


        if(mTitle != null) {
            setTitle(mTitle);
        }else {
            setTitle(getString(R.string.mytask));
        }

        setMenu(0);

        recyclerView = (XRecyclerView) getView().findViewById(R.id.homeRecyclerView);
        // Created only once per fragment instance, so loaded rows are kept when the view is
        // rebuilt. The listener is set again on each call.
        if(mTaskList == null){
            mTaskList = new CMTaskList();
        }
        mTaskList.SetListener(this);

        if(mAdapter == null){
            mAdapter = new RecyclerAdpater();
        }
        recyclerView.setAdapter(mAdapter);
        recyclerView.setmIXListViewListener(mAdapter);

        recyclerView.removeItemDecoration();
        // Only an empty list triggers a refresh. The refresh is posted to the list view's queue
        // instead of running inline.
        if( mTaskList.size() == 0 ){
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.refreshData();
                }
            });
        }
    }

    @Override
    public void selectFirstOfList(){
        super.selectFirstOfList();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rebinds every row when the fragment returns to the foreground.
        if( mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Needs both a success code and a recorded tap; otherwise the result is ignored.
        if(resultCode == Activity.RESULT_OK && choiseIndex >= 0) {
            CMItem item = mTaskList.get(choiseIndex);
            // an exam stays in the list until it is reported as completed
            if(item.GetFlag().equals("exam") && data != null) {
                // When the result carries no data, an exam is removed like any other task. With
                // iscompleted false the method returns early and choiseIndex keeps its value.
                boolean isCompleted = data.getBooleanExtra("iscompleted", false);
                if(!isCompleted)
                    return;
            }
            mTaskList.RemoveItem(choiseIndex);
            choiseIndex = -1;
        }
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        if(getView() != null) {
            recyclerView.finishLoad(Result);
            // Result -17 puts the no_power string into toastStr before showCallbackMsg runs.
            if (Result == -17){
                toastStr = getString(R.string.no_power);
            }
            showCallbackMsg(Result);
        }
    }

    public static class ViewHolder extends  XRecyclerView.ViewHolder{
        TextView textTitle;
        TextView textDetail;
        ImageView imageView;

        /**
         * Clicks are handled by the adapter's shared listener, which is passed in at creation.
         */
        public ViewHolder(View itemView, XRecyclerView.OnItemClickListener onItemClickListener) {
            super(itemView);
            textTitle = (TextView) itemView.findViewById(R.id.title);
            textDetail = (TextView) itemView.findViewById(R.id.detail);
            imageView = (ImageView)itemView.findViewById(R.id.imageView);
            setOnItemClickListener(onItemClickListener);
        }
    }

    public class RecyclerAdpater extends RecyclerView.Adapter<ViewHolder> implements XRecyclerView.IXListViewListener{

        private XRecyclerView.OnItemClickListener onItemClickListener = null;

        public RecyclerAdpater(){
            // One listener is shared by every row. It clears the global cached item for the task's
            // kind, builds the matching detail fragment and opens it with REQUEST_CODE_DETAIL.
            onItemClickListener = new XRecyclerView.OnItemClickListener() {
                @Override
                public void onItemClick(View v, int position) {
                    CMItem item = getItem(position);

                    BaseFragment fragment = null;
                    switch(item.GetFlag()){
                        case "exam":
                            CMGlobal.getInstance().mExamExeciseUIData.examitem = null;
                            fragment = CMSurveyMedelFragment.newInstance(1, 3, item.GetID(), null);
                            break;
                        case "mysignin":
                        case "train_signin":
                            CMGlobal.getInstance().mTrainUIData.signinItem = null;
                            fragment = CMSignInfoFragment.newInstance(item.GetID(), 1, -1);
                            break;
                        case "survey":
                            CMGlobal.getInstance().mExamExeciseUIData.surveyitem = null;
                            fragment = CMSurveyMedelFragment.newInstance(1, 1, item.GetID(), null);
                            break;
                        default:
                            break;
                    }
                    // Recorded before the dialog opens so that onFragmentResult can find the row.
                    // An unknown flag leaves fragment null, and no dialog opens.
                    choiseIndex = position;
                    if(fragment != null)
                        ((BaseActivity)getActivity()).startDialogFragmentForResult(fragment, REQUEST_CODE_DETAIL, CMTaskListFragment.this);
                }
            };
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_task, parent, false);
            return new ViewHolder(view, onItemClickListener);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            CMItem item = getItem(position);
            // Any flag not listed below keeps the exam icon.
            int drawId = R.drawable.image_task_exam;
            switch(item.GetFlag()){
                case "exam":
                    drawId = R.drawable.image_task_exam;
                    break;

                case "mysignin":
                case "train_signin":
                    drawId = R.drawable.image_task_signin;
                    break;
                case "survey":
                    drawId = R.drawable.image_task_survey;
                    break;
                default:
                    break;
            }
            holder.imageView.setImageResource(drawId);
            holder.textTitle.setText(item.GetTitle());
            holder.textDetail.setText(item.GetDesc());
        }

        @Override
        public int getItemCount(){
            // Returns 0 until the task list exists.
            return mTaskList == null ? 0 : mTaskList.size();
        }
        public CMItem getItem(int position) {
            return mTaskList.get(position);
        }

        @Override
        public void onRefresh() {
            // Pull-to-refresh reloads the list through GetTaskList, and the results arrive in
            // OnUpdateDataFinish.
            mTaskList.GetTaskList();
        }

        @Override
        public void onLoadMore() {
            mTaskList.RequestMore();
        }

        @Override
        public boolean hasMore() {
            return !mTaskList.IsEnd();
        }
    }

}
