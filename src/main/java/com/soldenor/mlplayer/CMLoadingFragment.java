/*
 * Runs a splash screen that shows a startup advert while category data loads, then opens CMMainUI.
 * Two asynchronous paths meet in GoMain. The CMCategory callback (this fragment's
 * OnUpdateDataFinish) sets cateTime once categories are usable. The CMAdvert listener and the
 * Fresco controller listener set advertTime as the advert is shown, found absent or fails to load.
 * GoMain does nothing until cateTime is set, then navigates at once, waits out the advert's
 * remaining time, or waits up to MAX_STAY_TIME from start for an advert to appear.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soldenor.mlplayer.business.CMAdvert;
import com.soldenor.mlplayer.business.CMCategory;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TAdvertItem;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.zyhy.R;

import java.util.Date;

public class CMLoadingFragment extends BaseFragment implements IMCommon.IMUpdateDataListener {
    private CMCategory mCategory = null;

    /**
     * Read from the "retLogin" argument; when true, the first code-100 result always calls
     * UpdateCategoryList instead of using the cached list.
     */
    boolean retLogin = true;
    /**
     * Milliseconds the advert stays on screen; 3000 until the first advert item's timeout times
     * 1000 replaces it, so a timeout of 5 gives 5000.
     */
    int advertTimeout = 3000;

    SimpleDraweeView imageAdvert = null;
    ImageView imageLogo = null;

    /**
     * startTime marks when loading began. advertTime is 0 while no advert has been shown, -1 when
     * there is none or it failed, and otherwise the time the image was displayed. cateTime stays 0
     * until categories are ready, and GoMain needs it set before doing anything.
     */
    long startTime = 0;
    long advertTime = 0;
    long cateTime = 0;

    /**
     * isFirst lets only the first code-100 result decide between refreshing and proceeding; isGone
     * makes toMain navigate at most once.
     */
    boolean isFirst = true;
    boolean isGone = false;

    /**
     * Upper bound, in ms counted from startTime, on how long the splash waits for an advert image
     * once categories are ready.
     */
    public final static int MAX_STAY_TIME = 6000;

    /**
     * Packs retLogin into the arguments bundle, which onActivityCreated reads back.
     */
    public static CMLoadingFragment newInstance(boolean retLogin) {
        CMLoadingFragment fragment = new CMLoadingFragment();
        Bundle bd = new Bundle();
        bd.putBoolean("retLogin", retLogin);
        fragment.setArguments(bd);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ui_loading, container, false);
    }


    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTranslucent(getActivity(), 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        imageAdvert = (SimpleDraweeView) getView().findViewById(R.id.imgAdvert);
        imageLogo = (ImageView) getView().findViewById(R.id.imgLogo);

        retLogin = getArguments().getBoolean("retLogin");

        // Taken before any loading starts so GoMain can measure how long categories took.
        startTime = System.currentTimeMillis();

        //获取主界面分类
        getMainCategory();

        // Only the first advert item is loaded; an empty list sets advertTime to -1 so navigation
        // is not held for an advert.
        CMAdvert.GetInstance().SetListener(new IMCommon.IMUpdateDataListener() {
            @Override
            public void OnUpdateDataProgress(int nPercent) {

            }

            @Override
            public void OnUpdateDataFinish(int Result) {
                // The list may arrive after the view is destroyed, in which case nothing is done.
                if (getView() != null) {
                    if (CMAdvert.GetInstance().size() > 0) {
                        final TAdvertItem item = CMAdvert.GetInstance().get(0);
                        advertTimeout = item.GetTimeout() * 1000;
                        ImageRequest request = ImageRequestBuilder
                                .newBuilderWithSource(Uri.parse(item.GetImage()))
                                .setProgressiveRenderingEnabled(true)
                                .build();
                        DraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setImageRequest(request)
                                .setControllerListener(controllerListener)
                                .build();
                        imageAdvert.setController(controller);
                        imageAdvert.setTag(item.GetUrl());
                    } else {
                        advertTime = -1;
                        GoMain(true);
                    }
                }
            }
        });
        CMAdvert.GetInstance().GetAdvertList();
    }

    /**
     * isAdvert is true from advert events and false from category events; synchronized because
     * both kinds of callback reach it.
     */
    private synchronized void GoMain(boolean isAdvert) {
        if (getView() != null && cateTime != 0) {
            if (advertTime == -1) {
                toMain();
            } else if (advertTime == 0) {
                // No advert yet: wait until the total stay reaches MAX_STAY_TIME, e.g. categories
                // ready 1500 ms after start gives a 4500 ms wait. The check skips toMain if an
                // advert has appeared meanwhile, leaving its own timer in charge.
                imageLogo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (advertTime <= 0) {
                            toMain();
                        }
                    }
                }, MAX_STAY_TIME - (cateTime - startTime));
            } else if (isAdvert) {
                //真正到广告页显示超时
                toMain();
            } else {
                // Categories arrived while the advert is showing: navigate once the rest of
                // advertTimeout passes, e.g. shown 1000 ms ago with a 3000 ms timeout waits 2000
                // ms; an overdue advert gets a zero delay.
                long time = (System.currentTimeMillis() - advertTime);
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toMain();
                    }
                }, time < advertTimeout ? advertTimeout - time : 0);
            }
        }
    }

    /**
     * Navigates only while the view exists, it has not navigated yet, and CMGlobal's mLogotDialog
     * is not showing; if that dialog is up it returns without setting isGone. It then marks the
     * login state as logged in, starts CMMainUI and CMBackService, and finishes.
     */
    private void toMain() {
        if (getView() != null && !isGone
                && (CMGlobal.getInstance().mLogotDialog == null || !CMGlobal.getInstance().mLogotDialog.isShowing())) {
            isGone = true;
            Intent intent = new Intent();
            CMGlobal gl = CMGlobal.getInstance();
            gl.mLoginUIData.mblogin = true;
            gl.mLoginUIData.mLogout = false;
            intent.setClass(getActivity(), CMMainUI.class);
            getActivity().startActivity(intent);
            getActivity().startService(new Intent(getActivity(), CMBackService.class));
            finish();
        }
    }

    /**
     * Fresco events for the advert image: once it is displayed, the show time is recorded and
     * GoMain(true) is scheduled after advertTimeout; a load failure is treated like having no
     * advert.
     */
    ControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
            super.onFinalImageSet(id, imageInfo, anim);
            advertTime = System.currentTimeMillis();
            imageAdvert.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GoMain(true);
                }
            }, advertTimeout);
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            super.onFailure(id, throwable);
            advertTime = -1;
            GoMain(true);
        }
    };

    private void getMainCategory() {
        mCategory = CMCategory.GetInstance();
        mCategory.SetListener(this);

        // Reset before GetCacheData so the next code-100 result makes the refresh decision.
        isFirst = true;
        mCategory.GetCacheData();
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        if (getView() != null) {
            // Result 0 stores today's date as yyyy-MM-dd and the about text under cat_info, then
            // counts categories as ready.
            if (Result == 0) {
                SharedPreferences spf = getActivity().getSharedPreferences("cat_info", Context.MODE_PRIVATE);
                String newDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();
                spf.edit().putString("update_date", newDate).apply();
                spf.edit().putString("update_ver", getString(R.string.abouttext)).apply();
                cateTime = System.currentTimeMillis();
                GoMain(false);
            } else {
                // Code 100 is acted on only the first time. With retLogin set, no update today, or
                // an empty list, it requests UpdateCategoryList and keeps waiting; otherwise the
                // cached list is used. Because isTodayUpdated returns false here, the request is
                // always made. It returns before showCallbackMsg.
                if (Result == 100) {
                    if (isFirst == true) {
                        boolean isUpdated = isTodayUpdated();
                        if (retLogin || isUpdated == false || mCategory.size() == 0) {
                            mCategory.UpdateCategoryList();
                        } else {
                            cateTime = System.currentTimeMillis();
                            GoMain(false);
                        }
                        isFirst = false;
                    }
                    return;
                }
                // Any other code: proceed if some categories exist, and close the screen when none
                // do.
                if (mCategory.size() != 0) {
                    cateTime = System.currentTimeMillis();
                    GoMain(false);
                }
                if (mCategory.size() == 0) {
                    finish();
                }
            }
            showCallbackMsg(Result);
        }
    }

    private boolean isTodayUpdated() {
        return false;
    }
}
