/*
 * Shows a training's courseware by placing the course browser page, filtered by the training ID
 * from the arguments, into this fragment's frame.
 */
package com.soldenor.mlplayer.train;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMBrowserNewFragment;
import com.soldenor.zyhy.R;

public class CMReviewFragment extends BaseFragment {
    /**
     * The argument key under which newInstance stores the training ID.
     */
    public static  final String ARG_TRAINID = "TRAIN_ID";

    private String mTrainID = null;
    private FrameLayout frameLayout = null;

    public static CMReviewFragment newInstance(String trainID) {
        CMReviewFragment fragment = new CMReviewFragment();
        Bundle bd = new Bundle();
        bd.putString(ARG_TRAINID, trainID);
        fragment.setArguments(bd);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional here. Without them mTrainID stays null and is passed on as such.
        if (getArguments() != null) {
            mTrainID = getArguments().getString(ARG_TRAINID);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ui_common, container, false);
        frameLayout = (FrameLayout) rootView.findViewById(R.id.frameLayout);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.train_review_courseware);
        setLeftBack();
        BaseFragment fragment = CMBrowserNewFragment.CMBrowserInnerFragment.newInstance(this, "course", mTrainID, 0, 1);
        // replace removes any fragment already in the frame, so running this again leaves a single
        // browser page rather than stacking pages.
        getChildFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();
    }
}
