/*
 * Runs an activity splash screen that loads cached categories, refreshes them when needed, and
 * shows the first advert from CMAdvert before opening CMMainUI. The category callback sets
 * cateTime when data is usable. The advert listener and the Fresco controller listener set
 * advertTime as the advert shows, is absent or fails. GoMain combines the two to decide when
 * toMain runs. isOut lets navigation happen at most once, and the back button also sets it so a
 * user who leaves is not sent on.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ImageView;
import android.widget.Toast;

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
import com.soldenor.zyhy.R;

import java.util.Date;

public class CMLoadingUI extends BaseActivity implements IMCommon.IMUpdateDataListener {
    private CMCategory mCategory = null;

    /**
     * From the "retLogin" extra, true when the extra is absent; when true, the list is refreshed
     * even if today's cached copy matches.
     */
    boolean retLogin = true;
    /**
     * True until the first result 0, which comes after GetCacheData; clearing it makes the next
     * result 0 count as a finished update.
     */
    boolean isGetCache = true;
    /**
     * Advert display time in ms; replaced by the advert item's timeout times 1000, so 4 becomes
     * 4000.
     */
    int advertTimeout = 3000;

    SimpleDraweeView imageAdvert = null;
    ImageView imageLogo = null;

    /**
     * advertTime is 0 before an advert shows, -1 when there is none or it failed, and otherwise
     * its display time; cateTime stays 0 until categories are ready.
     */
    long startTime = 0;
    long advertTime = 0;
    long cateTime = 0;

    /**
     * Longest wait, in ms counted from startTime, for an advert to appear once categories are
     * ready.
     */
    public final static int MAX_STAY_TIME = 5000;

    /**
     * Set by toMain and by a back press; toMain does nothing once it is true, and setIsOut lets
     * other code change it.
     */
    boolean isOut = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_loading);

        imageAdvert = (SimpleDraweeView) findViewById(R.id.imgAdvert);
        imageLogo = (ImageView) findViewById(R.id.imgLogo);

        retLogin = getIntent().getBooleanExtra("retLogin", true);

        startTime = System.currentTimeMillis();

        isOut = false;

        //获取主界面
        getMainCategory(retLogin);

        // Only the first advert item is loaded; an empty list sets advertTime to -1 so GoMain can
        // navigate without waiting.
        CMAdvert.GetInstance().SetListener(new IMCommon.IMUpdateDataListener() {
            @Override
            public void OnUpdateDataProgress(int nPercent) {

            }

            @Override
            public void OnUpdateDataFinish(int Result) {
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
        });
        CMAdvert.GetInstance().GetAdvertList();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls Cancel on the category loader and drops the reference when the screen is
        // destroyed.
        if (mCategory != null) {
            mCategory.Cancel();
            mCategory = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Marks the screen as left before finishing, so a timer that fires later cannot open
        // CMMainUI.
        isOut = true;
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Fresco events for the advert: once it is shown, the time is recorded and GoMain(true) runs
     * after advertTimeout; a failure counts as no advert.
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

    private void getMainCategory(boolean retLogin) {
        mCategory = CMCategory.GetInstance();
        mCategory.SetListener(this);

        isGetCache = true;
        mCategory.GetCacheData();
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // The first result 0 follows GetCacheData. retLogin, a list not updated today, or an empty
        // list triggers UpdateCategoryList; otherwise the cached list is used at once.
        if (Result == 0) {
            if (isGetCache == true) {
                boolean isUpdated = isTodayUpdated();
                isGetCache = false;
                if (retLogin || isUpdated == false || mCategory.size() == 0) {
                    mCategory.UpdateCategoryList();
                } else {
                    cateTime = System.currentTimeMillis();
                    GoMain(false);
                }
            } else {
                // A later result 0 means the update finished: store today's yyyy-MM-dd date and
                // the about text so isTodayUpdated can skip another refresh the same day.
                SharedPreferences spf = getSharedPreferences("cat_info", Context.MODE_PRIVATE);
                String newDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();
                spf.edit().putString("update_date", newDate).apply();
                spf.edit().putString("update_ver", getString(R.string.abouttext)).apply();
                cateTime = System.currentTimeMillis();
                GoMain(false);
            }
        } else {
            // On an error, cached categories are still used if any exist. A toast reports -1 as a
            // lost connection and other codes as a network error, and the screen closes when the
            // list is empty.
            if (mCategory.size() != 0) {
                cateTime = System.currentTimeMillis();
                GoMain(false);
            }
            if (Result == -1) {
                Toast.makeText(CMLoadingUI.this, getString(R.string.netdisconnect), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(CMLoadingUI.this, getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
            }
            if (mCategory.size() == 0) {
                finish();
            }
        }
    }

    /**
     * Acts only once categories are ready, and is synchronized because both callbacks reach it.
     * While an advert is within its timeout and isAdvert is false nothing happens, leaving the advert's own
     * timer to navigate.
     */
    private synchronized void GoMain(boolean isAdvert) {
        if (cateTime != 0) {
            // -1 means no advert, so navigate at once. If an advert is showing, a category
            // callback navigates only once advertTimeout has elapsed, e.g. shown 4000 ms ago with
            // a 3000 ms timeout.
            if (advertTime == -1) {
                toMain();
            } else if (advertTime == 0) {
                // No advert yet: wait until MAX_STAY_TIME since start, e.g. categories ready at
                // 2000 ms wait 3000 ms, and navigate then only if no advert has appeared.
                imageLogo.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (advertTime <= 0) {
                            toMain();
                        }
                    }
                }, MAX_STAY_TIME - (cateTime - startTime));
            } else if (isAdvert || System.currentTimeMillis() - advertTime >= advertTimeout) {
                //真正到广告页显示超时
                toMain();
            }
        }
    }

    /**
     * Navigates at most once: sets the global login flags to logged in, opens CMMainUI and
     * finishes this activity.
     */
    private void toMain() {
        if (!isOut) {
            isOut = true;
            Intent intent = new Intent();
            CMGlobal gl = CMGlobal.getInstance();
            gl.mLoginUIData.mblogin = true;
            gl.mLoginUIData.mLogout = false;
            intent.setClass(CMLoadingUI.this, CMMainUI.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * True only when the stored version equals the current about text and the stored date equals
     * today's yyyy-MM-dd date, so a new app version or a new day forces a refresh.
     */
    private boolean isTodayUpdated() {
        SharedPreferences spf = getSharedPreferences("cat_info", Context.MODE_PRIVATE);
        String catDate = spf.getString("update_date", "");
        String newDate = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        String catVer = spf.getString("update_ver", "");
        return (catVer.equals(getString(R.string.abouttext))
                && newDate.equals(catDate)) ? true : false;
    }

    public void setIsOut(boolean out) {
        isOut = out;
    }
}
