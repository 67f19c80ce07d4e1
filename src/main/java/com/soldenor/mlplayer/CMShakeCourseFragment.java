/*
 * Shows the list returned by a shake request and lets the user shake the device to fetch it again.
 * onActivityCreated builds a ShakeAdapter, which lazily owns the CMShake request and receives its
 * completion, and registers the inner Shake as the ShakeListener's handler. A shake stops the
 * listener, plays a sound and slides two panels through two animation stages. About 1.5 seconds
 * later it either cancels a request still running or refreshes the list, and the completion
 * callback starts the listener again. The shared cmshake field lets the lifecycle methods cancel
 * the request.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMShake;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.ShakeListener;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.zyhy.R;

public class CMShakeCourseFragment extends BaseFragment {
    private ShakeAdapter mShakeAdapter = null;
    private XRecyclerView mlistView = null;
    private ShakeListener mShakeListerner;
    private Shake mShake = null;
    private CMShake cmshake = null;

    private Animation mAnimation_down;
    private Animation mAnimation_up;
    private Animation mAnimation_one;
    private Animation mAnimation_two;
    private LinearLayout animone = null;
    private LinearLayout animtwo = null;
    private LinearLayout vibrater = null;

    /**
     * Attached only to mAnimation_one, so both panels are hidden when the top panel's second stage
     * ends; the bottom panel's animation has no listener.
     */
    Animation.AnimationListener animListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            animone.setVisibility(View.GONE);
            animtwo.setVisibility(View.GONE);
        }
    };

    public static CMShakeCourseFragment newInstance() {
        CMShakeCourseFragment fragment = new CMShakeCourseFragment();
        return fragment;
    }

    public CMShakeCourseFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ui_shake_course, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.courseyao);
        setLeftBack();
        setMenu(0);

        // The adapter survives view recreation, so its data and request handler are kept and only
        // re-bound to the new list below.
        if (mShakeAdapter == null) {
            mShakeAdapter = new ShakeAdapter(getActivity(), "");
        }

        mlistView = (XRecyclerView) getView().findViewById(R.id.list);
        mlistView.setmIXListViewListener(mShakeAdapter);
        mlistView.setAdapter(mShakeAdapter);
        mlistView.setRefreshEnable(false);

        // Fetches only when the list has no rows, so coming back to a screen that already has data
        // does not start a new request.
        if (mlistView.getItemCount() <= 0)
            mlistView.refreshData();

        mAnimation_down = AnimationUtils.loadAnimation(getActivity(), R.anim.y_translate_down);
        mAnimation_down.setFillAfter(false);

        mAnimation_up = AnimationUtils.loadAnimation(getActivity(), R.anim.y_translate_up);
        mAnimation_up.setFillAfter(false);

        mAnimation_one = AnimationUtils.loadAnimation(getActivity(), R.anim.y_translate_one);
        mAnimation_one.setAnimationListener(animListener);
        mAnimation_one.setFillAfter(false);

        mAnimation_two = AnimationUtils.loadAnimation(getActivity(), R.anim.y_translate_two);
        mAnimation_two.setFillAfter(false);

        animone = (LinearLayout) getActivity().findViewById(R.id.animation_one);
        animtwo = (LinearLayout) getActivity().findViewById(R.id.animation_two);
        vibrater = (LinearLayout) getActivity().findViewById(R.id.vibrater);

        // Creating Shake also creates its sound pool and starts loading the sound, so this must
        // run while the fragment is attached to an activity.
        mShakeListerner = new ShakeListener(getActivity());
        mShake = new Shake();
        mShakeListerner.setOnShakeListener(mShake);
    }

    @Override
    protected void emptyRefresh() {
        mShakeAdapter.LoadData();
        super.emptyRefresh();
    }

    private class ShakeAdapter extends ItemAdapter implements IMCommon.IMUpdateDataListener, XRecyclerView.IXListViewListener {

        public ShakeAdapter(Context context, String title) {
            super(context);
        }

        public void LoadData() {
            // The CMShake is created once, with this adapter as its update listener, and kept in
            // mContenthandler so later loads reuse it. It is also copied to the fragment's cmshake
            // field so onPause, onDestroyView and the delayed shake step can cancel or inspect it.
            if (mShakeAdapter.mContenthandler == null) {
                mShakeAdapter.mContenthandler = new CMShake(this);
            }
            cmshake = (CMShake) mShakeAdapter.mContenthandler;
            cmshake.Request();
            // Redraws at once with the current contents; the new rows arrive later through
            // OnUpdateDataFinish.
            notifyDataSetChanged();
        }

        public void onRefresh() {
            LoadData();
        }

        public void onLoadMore() {
        }

        public boolean hasMore() {
            return false;
        }

        @Override
        public void OnUpdateDataProgress(int nPercent) {

        }

        @Override
        public void OnUpdateDataFinish(int Result) {
            // The request can finish after the view is gone; then all UI work is skipped and the
            // shake listener is not restarted here.
            if (getView() != null) {
                cancelWait();

                mlistView.finishLoad(Result);

                // Hides the overlay shown by onShake and restarts detection that onShake stopped,
                // so, apart from onResume, the next shake is accepted only after the request
                // completes.
                vibrater.setVisibility(View.GONE);
                mShakeListerner.start();

                mShakeAdapter.notifyDataSetChanged();

                showCallbackMsg(Result);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mShakeListerner != null)
            mShakeListerner.start();

        if (mShakeAdapter != null) {
            mShakeAdapter.startScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mShakeListerner != null)
            mShakeListerner.stop();

        if (cmshake != null) {
            cmshake.Cancel();
        }

        if (mShakeAdapter != null)
            mShakeAdapter.cancelScroll();
    }

    @Override
    public void onDestroyView() {
        // The adapter is detached before the base class tears the view down, and the list
        // reference is cleared, which makes the delayed shake step skip its refresh.
        if (mlistView != null) {
            mlistView.setAdapter(null);
            mlistView = null;
        }

        super.onDestroyView();

        if (cmshake != null) {
            cmshake.Cancel();
        }

        if (mShakeListerner != null)
            mShakeListerner.stop();

        // Frees the sound pool; the Shake object is dropped along with it.
        if (mShake != null) {
            mShake.pool.release();
            mShake = null;
        }
    }


    /**
     * 摇一摇具体动作
     */
    class Shake implements ShakeListener.OnShakeListener {
        /**
         * Up to 10 simultaneous streams on the system audio stream; the glass sound starts loading
         * when Shake is constructed, and sourceid is the handle play() needs.
         */
        SoundPool pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 6);
        int sourceid = pool.load(getActivity(), R.raw.glass, 0);

        @Override
        public boolean onShake() {
            boolean ret = false;
            CMGeneral cmgeneral = new CMGeneral();
            // Offline, the shake is ignored and false is returned without stopping the listener,
            // so detection keeps running.
            if (cmgeneral.IsOffline() == true)
                return ret;

            // Stopped so shakes during the animation and request are ignored; OnUpdateDataFinish
            // or onResume starts it again.
            mShakeListerner.stop();

            // Plays once (loop 0) at volume 0.1 on both channels, priority 0, normal rate 1.
            pool.play(sourceid, 0.1f, 0.1f, 0, 0, 1);

            animone.clearAnimation();
            animtwo.clearAnimation();
            vibrater.setVisibility(View.VISIBLE);
            animone.setVisibility(View.VISIBLE);
            animtwo.setVisibility(View.VISIBLE);
            animone.startAnimation(mAnimation_down);
            animtwo.startAnimation(mAnimation_up);

            //延迟1秒后播放第二段动画
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    animone.clearAnimation();
                    animtwo.clearAnimation();
                    animone.startAnimation(mAnimation_one);
                    animtwo.startAnimation(mAnimation_two);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // cmshake is set only by LoadData, so before the first load this step
                            // does nothing. The second stage starts 1000 ms after the shake and
                            // this check runs 500 ms later, about 1.5 s in.
                            if (cmshake != null && mShakeAdapter != null) {
                                //请求仍在进行则取消，否则重新拉取列表
                                if (cmshake.IsRunning() == true) {
                                    cmshake.Cancel();
                                } else if (mlistView != null)
                                    mlistView.refreshData();
                            }
                        }
                    }, 500);
                }
            }, 1000);

            ret = true;

            return ret;
        }
    }


    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTranslucent(getActivity());
    }
}
