/*
 * Shows a submitted sign-in form read-only, with its title above the form's entries.
 * onActivityCreated builds a CMMyTrainSignList, registers this fragment as its listener, starts
 * the request for the sign ID and shows a cancellable wait dialog. The FormAdapter borrowed from
 * CMSignFormFragment reads from that same list object. So when OnUpdateDataFinish fires, it only
 * has to dismiss the wait, refresh the adapter and end the recycler view's loading state.
 */
package com.soldenor.mlplayer.train;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.CMMyTrainSignList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.zyhy.R;

/**
 * 表单查看
 */
public class CMSignFormDetailFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {

    /**
     * Argument keys written by newInstance and read in onCreate.
     */
    private static final String ARGS_SIGNIN_ID = "ARGS_SIGNIN_ID";
    private static final String ARGS_TITLE = "ARGS_TITLE";
    private String mSignID = null;
    private String mTitle = null;
    private CMMyTrainSignList mMyTrainSignList = null;
    private TextView textTitle = null;
    private XRecyclerView recyclerView = null;
    private CMSignFormFragment.FormAdapter formAdapter = null;

    public static CMSignFormDetailFragment newInstance(String signId, String title) {
        Bundle args = new Bundle();
        args.putString(ARGS_SIGNIN_ID, signId);
        args.putString(ARGS_TITLE, title);
        CMSignFormDetailFragment fragment = new CMSignFormDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the arguments without a null check, so the fragment must be created with
        // newInstance.
        mSignID = getArguments().getString(ARGS_SIGNIN_ID);
        mTitle = getArguments().getString(ARGS_TITLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ui_un_sign_form, container, false);
        textTitle = (TextView) rootView.findViewById(R.id.textTitle);
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.recyclerView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.signin_form_detail);
        setLeftBack();
        textTitle.setText(mTitle);
        mMyTrainSignList = new CMMyTrainSignList();
        // The listener is set before the request starts so the result reaches OnUpdateDataFinish.
        mMyTrainSignList.SetListener(this, null);
        // The adapter is built over the same list object that the request fills, so
        // notifyDataSetChanged is enough to show loaded entries.
        formAdapter = new CMSignFormFragment.FormAdapter(mMyTrainSignList, getActivity());
        recyclerView.setAdapter(formAdapter, false);
        // Pull-to-refresh is turned off. The adapter is still registered as the recycler view's
        // listener.
        recyclerView.setRefreshEnable(false);
        recyclerView.removeItemDecoration();
        recyclerView.setmIXListViewListener(formAdapter);
        mMyTrainSignList.GetTrainSignList(1, mSignID);
        // Cancelling the wait dialog also cancels the pending list request.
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
        // Ignores a result that arrives after the view has been destroyed.
        if (getView() == null)
            return;
        cancelWait();
        formAdapter.notifyDataSetChanged();
        // Passes the result code on so the recycler view can end its loading state.
        recyclerView.finishLoad(Result);
        showCallbackMsg(Result);
    }
}
