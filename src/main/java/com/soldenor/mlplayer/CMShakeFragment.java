/*
 * Lets the user shake the device to fetch one item through a shake request. onActivityCreated
 * loads the animations and registers the inner Shake with a ShakeListener that runs from onResume
 * until onPause or onStop. A shake, when online, stops the listener, plays a sound and runs two
 * animation stages, then about 1.5 seconds later pushes a CMShakeCourseFragment onto the hosting
 * BaseActivity. Results of the cmshake request, created with this fragment as its listener, arrive
 * in OnUpdateDataFinish, which opens the first item or shows a toast.
 */
package com.soldenor.mlplayer;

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
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.ui.ShakeListener;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.zyhy.R;

public class CMShakeFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    private ShakeListener mShakeListerner;
    private Shake mShake;
    /**
     * Built with the fragment as update listener, so its results come to OnUpdateDataFinish;
     * onPause cancels it.
     */
    CMShake cmshake = new CMShake(this);

    private Animation mAnimation_down;
    private Animation mAnimation_up;
    private Animation mAnimation_one;
    private Animation mAnimation_two;
    private LinearLayout animone;
    private LinearLayout animtwo;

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

    public static CMShakeFragment newInstance(Bundle args) {
        CMShakeFragment fragment = new CMShakeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public CMShakeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.ui_mcmshake, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String mTitle = null;
        // A non-empty "title" argument wins; a missing bundle or a null or empty title falls back
        // to the default string resource.
        if (getArguments() != null)
            mTitle = getArguments().getString("title");

        if (mTitle != null && mTitle.length() != 0) setTitle(mTitle);
        else setTitle(R.string.ymove);
        setLeftBack();
        setMenu(0);

        mAnimation_down = AnimationUtils.loadAnimation(getActivity(), R.anim.y_translate_down);
        mAnimation_down.setFillAfter(false);

        mAnimation_up = AnimationUtils.loadAnimation(getActivity(), R.anim.y_translate_up);
        mAnimation_up.setFillAfter(false);

        mAnimation_one = AnimationUtils.loadAnimation(getActivity(), R.anim.y_translate_one);
        mAnimation_one.setAnimationListener(animListener);
        mAnimation_one.setFillAfter(false);

        mAnimation_two = AnimationUtils.loadAnimation(getActivity(), R.anim.y_translate_two);
        mAnimation_two.setFillAfter(false);

        animone = (LinearLayout) getView().findViewById(R.id.animation_one);
        animtwo = (LinearLayout) getView().findViewById(R.id.animation_two);

        new CMGeneral();

        // Creating Shake also creates its sound pool and begins loading the sound, so the fragment
        // must be attached here.
        mShakeListerner = new ShakeListener(getActivity());
        mShake = new Shake();
        mShakeListerner.setOnShakeListener(mShake);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Releases the sound pool when the view goes; the listener was already stopped by onPause
        // and onStop.
        if (mShake != null) {
            mShake.pool.release();
            mShake = null;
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
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mShakeListerner != null)
            mShakeListerner.start();
    }

    @Override
    public void onStop() {
        // Stops detection once more here; in this class start() is called only from onResume.
        super.onStop();

        if (mShakeListerner != null)
            mShakeListerner.stop();
    }

    /**
     * 摇一摇具体动作
     */
    class Shake implements ShakeListener.OnShakeListener {
        /**
         * Up to 10 streams on the system audio stream, with the glass sound loaded at construction
         * and kept as sourceid for play().
         */
        SoundPool pool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 6);
        int sourceid = pool.load(getActivity(), R.raw.glass, 0);

        @Override
        public boolean onShake() {
            boolean ret = false;
            CMGeneral cmgeneral = new CMGeneral();
            // Offline shakes return false and leave the listener running.
            if (cmgeneral.IsOffline() == true)
                return ret;

            // Stopped for the rest of the sequence; only onResume starts it again, so detection
            // resumes when this fragment resumes after the pushed page.
            mShakeListerner.stop();

            pool.play(sourceid, 0.1f, 0.1f, 0, 0, 1);

            animone.clearAnimation();
            animtwo.clearAnimation();
            animone.setVisibility(View.VISIBLE);
            animtwo.setVisibility(View.VISIBLE);
            animone.startAnimation(mAnimation_down);
            animtwo.startAnimation(mAnimation_up);

            //延迟1秒后播放第二段动画，随后打开摇一摇课程页面
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Both delayed steps check getView() because the view may be gone after the
                    // 1000 ms and 500 ms waits; then the animation and the navigation are skipped.
                    if (getView() != null) {
                        animone.clearAnimation();
                        animtwo.clearAnimation();
                        animone.startAnimation(mAnimation_one);
                        animtwo.startAnimation(mAnimation_two);

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if (getView() != null) {
                                    // The cast requires the hosting activity to be a BaseActivity.
                                    CMShakeCourseFragment fragment = CMShakeCourseFragment.newInstance();
                                    ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                                }
                            }
                        }, 500);
                    }
                }
            }, 1000);

            ret = true;

            return ret;
        }
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // Only result codes 0 and 4 try to open an item; every code, these included, is then
        // passed to showCallbackMsg.
        if (Result == 0 || Result == 4) {
            // Only the first entry of the result is used; it is opened with the value -2, and when
            // it is null a toast is shown instead.
            TBrowserItem item = (TBrowserItem) cmshake.get(0);

            mShakeListerner.stop();

            if (item != null) {
                CMGlobal.getInstance().NavgateItem(getActivity(), item, -2);
            } else {
                toastShow(R.string.courseyaop);
            }
        }

        showCallbackMsg(Result);
    }


    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTranslucent(getActivity());
    }
}
