package com.soldenor.mlplayer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.CMComment;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMReportData;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.business.TReportCoursewareItem;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.phone.DetailLandActivity;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.LocalScormWebServer;
import com.soldenor.mlplayer.utils.PopUtils;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.mlplayer.utils.Utils;
import com.soldenor.zyhy.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the listener interfaces through which BaseActivity and the business objects call back
 * into this fragment: onFragmentResult for the comment screen, OnRating for likes, and
 * OnUpdateDataFinish for CMBrowser fetches.
 */
@SuppressLint("SetJavaScriptEnabled")
public class CMWmlFragment extends BaseFragment implements BaseActivity.OnFragmentResultListener,
                                                           IMCommon.IMRatingListener, IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener {

    public static final String  Tag                              = CMWmlFragment.class.getName();
    /**
     * Found in the activity's layout rather than in this fragment's inflated view. onDestroyView
     * stops it, detaches it, destroys it and sets the field to null.
     */
    private WebView             webview                          = null;

    /**
     * Upper limit on the trimmed comment length checked by mCommentListener: 500 characters pass
     * and 501 are rejected with the content_over message.
     */
    private static final int    COMMENT_MAX                      = 500;

    private TBrowserItem        mItem                            = null;
    private EditText            mEditComment                     = null;
    private LinearLayout        rCommit                          = null;
    private View                touchView                        = null;
    Button                      btnCommit                        = null;
    private PopupWindow         mPopComment                      = null;
    private PopUtils            mPopMenu                         = null;
    private Button              buttonMore                       = null;
    ViewGroup                   titleLayout                      = null;
    private String              sId                              = null;
    private String              sUrl                             = null;
    CMBrowser                   mBrowser                         = null;
    String                      sTitle                           = null;
    String                      sType                            = null;
    private ProgressBar         proOpenWeb                       = null;
    View                        mLayoutCategory                  = null;
    private LocalScormWebServer mServer;
    /**
     * Start of the open timing span, in epoch milliseconds. 0 means no span is open, which
     * pauseValid and report both test.
     */
    private long                mStartTime                       = 0;
    ImageButton                 btnToggle                        = null;

    LinearLayout                topLayout                        = null;
    FrameLayout                 contentLayout                    = null;
    private ViewHandler         viewHandler                      = null;
    /**
     * Fallback in seconds passed to Utils.getConfigInt for sliceinterval. updateView multiplies
     * the result by 1000 to get the Timer period.
     */
    private static final int    REPORT_TIMING                    = 60;
    private CMComment           comment;
    Timer                       timer                            = null;
    private AlertDialog         learnedDialog                    = null;
    /**
     * Set when the inactivity countdown runs out. From then on report returns at once, so no
     * further time is sent for this fragment.
     */
    private boolean             isAfk                            = false;
    /** 缓冲默认倒计时 **/
    private int                 cdTime                           = 20;

    /**
     * System UI visibility captured on the first switch to landscape and restored on the return to
     * portrait. 0 is treated as not yet captured.
     */
    int                         defaultVisible                   = 0;
    /**
     * Popup menu offsets, computed on the first menu click and then cached. Each orientation
     * change resets them to 0, so they are recomputed for the new screen width.
     */
    int                         xoff                             = 0;
    int                         yoff                             = 0;

    /**
     * Paired with showDialogRunnable. startAfkRunnable posts both on the fragment's view, and
     * onDestroyView removes both from the view's queue.
     */
    Runnable                    finishRunnable                   = null;

    Runnable                    showDialogRunnable               = null;

    /**
     * Counts inactivity prompts. The dialog message gets currIndex * 30, so the first prompt shows
     * 30 and, after one confirmation, the next shows 60.
     */
    int                         currIndex                        = 1;

    /**
     * Commit handler for the reply popup. The length checks use the trimmed text, but SendComment
     * receives the text as typed, with any leading and trailing spaces. A wait dialog opens only
     * when SendComment returns true, and cancelling it calls mItem.Cancel.
     */
    private View.OnClickListener mCommentListener = new View.OnClickListener() {
                                                      @Override
                                                      public void onClick(View v) {
                                                          CMGlobal.HideIME(getActivity(), mEditComment);
                                                          // The keyboard is hidden before this check, so it
                                                          // closes in the rejected branches too.
                                                          if (0 == mEditComment.getText().toString().trim().length())
                                                              toastShow(R.string.content_isempty);
                                                          else if (mEditComment.getText().toString().trim().length() > COMMENT_MAX)
                                                              toastShow(getString(R.string.content_over, COMMENT_MAX));
                                                          else {
                                                              if (mItem.SendComment(mEditComment.getText().toString(),
                                                                                    false))
                                                                  startWait(getString(R.string.committing), new DialogInterface.OnCancelListener() {
                                                                      @Override
                                                                      public void onCancel(DialogInterface dialog) {
                                                                          mItem.Cancel();
                                                                      }
                                                                  });
                                                          }
                                                      }
                                                  };

    private RecyclerView        mPopListView                     = null;
    private RecyclerView.Adapter mPopAdapter                     = null;

    /** 是否是根据连接点击进入方法的标识，供onResume方法判断使用 **/
    boolean                     isToNext                         = false;

    /**
     * The type checks in onActivityCreated use contains, so any type string that includes this
     * text takes the course request.
     */
    public static final String  TYPE_COURSE                      = "course";

    public static final String  TYPE_NEWS                        = "news";

    /**
     * Same as the five-argument form with isFromTrain false.
     */
    public static CMWmlFragment newInstance(String sId,
                                            String sUrl,
                                            String sTitle,
                                            String type) {
        return newInstance(sId, sUrl, sTitle, type, false);
    }

    /**
     * Packs the arguments under the keys that onCreate reads back. isFromTrain is read later by
     * updateView, where true removes the toolbar menu and the comment button and skips the report
     * timer.
     */
    public static CMWmlFragment newInstance(String sId,
                                            String sUrl,
                                            String sTitle,
                                            String type,
                                            boolean isFromTrain) {
        CMWmlFragment f = new CMWmlFragment();
        Bundle bd = new Bundle();
        bd.putString("sId", sId);
        bd.putString("sUrl", sUrl);
        bd.putString("sTitle", sTitle);
        bd.putString("type", type);
        bd.putBoolean("isFromTrain", isFromTrain);
        f.setArguments(bd);
        return f;
    }

    /**
     * Comment button handler for items that are not courses. It passes the item ID and an empty
     * string, while the course handler in updateView passes the set ID and the item ID. Request
     * code 1 routes the result to onFragmentResult.
     */
    View.OnClickListener mCommentOnClickListener = new View.OnClickListener() {
                                                               @Override
                                                               public void onClick(View v) {
                                                                   CMCommentFragment fragment = CMCommentFragment.newInstance(getArguments().getString("cTitle"),
                                                                                                                              mItem.GetID(),
                                                                                                                              mItem.GetFlag(),
                                                                                                                              "",
                                                                                                                              mItem.GetEnablecomment());
                                                                   ((BaseActivity) getActivity()).startDialogFragmentForResult(
                                                                                                                               fragment,
                                                                                                                               1,
                                                                                                                               CMWmlFragment.this);
                                                               }

                                                           };

    /**
     * 重新全屏WebChromeClient
     */
    private WebChromeClient     mChromeClient                    = new WebChromeClient() {

                                                                     // The fullscreen view supplied by the page, and its
                                                                     // callback. A non-null myCallback means a custom
                                                                     // view is currently showing.
                                                                     private View                myView     = null;

                                                                     private CustomViewCallback  myCallback = null;

                                                                     @Override
                                                                     public void onGeolocationPermissionsShowPrompt(final String origin,
                                                                                                                    final GeolocationPermissions.Callback callback) {

                                                                         // When the fragment is detached or has no view, the
                                                                         // request is answered with a denial instead of
                                                                         // showing a dialog.
                                                                         if (getActivity() == null || getView() == null) {
                                                                             callback.invoke(origin, false, false);
                                                                             return;
                                                                         }
                                                                         // Shows the requesting origin. OK grants the
                                                                         // request; Cancel or dismissing the dialog denies
                                                                         // it. The last invoke argument is false in every
                                                                         // branch, so WebView does not keep the decision and
                                                                         // the prompt can appear again on the next request.
                                                                         DialogUtils.createAlertDialog(getActivity())
                                                                                    .setMessage(origin)
                                                                                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface dialog,
                                                                                                            int which) {
                                                                                            callback.invoke(origin, true, false);
                                                                                        }
                                                                                    })
                                                                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                                                        @Override
                                                                                        public void onClick(DialogInterface dialog,
                                                                                                            int which) {
                                                                                            callback.invoke(origin, false, false);
                                                                                        }
                                                                                    })
                                                                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                                        @Override
                                                                                        public void onCancel(DialogInterface dialog) {
                                                                                            callback.invoke(origin, false, false);
                                                                                        }
                                                                                    })
                                                                                    .show();
                                                                     }

                                                                     @Override
                                                                     public void onShowCustomView(View view,
                                                                                                  CustomViewCallback callback) {

                                                                         // if a view already exists then immediately
                                                                         // terminate the new one
                                                                         if (myCallback != null) {
                                                                             callback.onCustomViewHidden();
                                                                             return;
                                                                         } else {
                                                                             // 全屏处理
                                                                             ViewGroup parent = (ViewGroup) webview.getParent();
                                                                             // Swaps the WebView out of its parent and puts the
                                                                             // page's fullscreen view in its place.
                                                                             // onHideCustomView reverses this using myView's
                                                                             // parent.
                                                                             parent.removeView(webview);
                                                                             parent.addView(view);
                                                                             myView = view;
                                                                             myCallback = callback;
                                                                             mChromeClient = this;
                                                                         }
                                                                     }

                                                                     @Override
                                                                     public void onProgressChanged(WebView view,
                                                                                                   int newProgress) {
                                                                         // The bar follows the load percentage here. It is
                                                                         // made visible again by onPageStarted on the next
                                                                         // load.
                                                                         proOpenWeb.setProgress(newProgress);
                                                                         if (newProgress == 100) {
                                                                             // 网页加载完成
                                                                             proOpenWeb.setVisibility(View.GONE);
                                                                         }
                                                                         super.onProgressChanged(view, newProgress);

                                                                     }

                                                                     @Override
                                                                     public void onHideCustomView() {

                                                                         // Acts only while a custom view is showing. The
                                                                         // callback is told first, then the WebView goes back
                                                                         // into the same parent the fullscreen view occupied.
                                                                         if (myView != null) {
                                                                             if (myCallback != null) {

                                                                                 myCallback.onCustomViewHidden();
                                                                                 myCallback = null;
                                                                             }

                                                                             ViewGroup parent = (ViewGroup) myView.getParent();
                                                                             parent.removeView(myView);
                                                                             parent.addView(webview);
                                                                             myView = null;
                                                                         }
                                                                     }

                                                                 };

    /**
     * Milliseconds counted across closed spans since the last report. pauseValid adds to it;
     * report converts it to seconds and zeroes it.
     */
    private int validTime = 0;

    /**
     * Set when a report clears the counted time while timing is paused, so onResume still
     * restarts timing.
     */
    private boolean reportedWhilePaused = false;

    /**
     * Copies the string arguments into fields; without arguments all four stay null. isFromTrain
     * is not copied here, because updateView reads it from the arguments directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bd = getArguments();
        if (bd != null) {
            sId = getArguments().getString("sId");
            sUrl = getArguments().getString("sUrl");
            sTitle = getArguments().getString("sTitle");
            sType = getArguments().getString("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment framework adds the
        // returned view itself.
        View v = inflater.inflate(R.layout.wmlparse_course, container, false);
        return v;
    }

    /**
     * Wires the views, sizes the title bar for the API level and configures the WebView, then
     * chooses how to get the content. With sUrl and sId, the item comes from CMGlobal.mWmlUIData
     * and updateView runs at once. With sUrl alone, the page loads without menus. With no sUrl,
     * CMBrowser fetches by sId and OnUpdateDataFinish continues when the data arrives.
     */
    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (emptyLayout != null)
            emptyLayout.setBackgroundResource(R.color.common_bg_light);
        setLeftBack();
        webview = (WebView) getActivity().findViewById(R.id.webview);

        titleLayout = (ViewGroup) getView().findViewById(R.id.titlebar);
        buttonMore = (Button) getView().findViewById(R.id.wmbutton);
        mLayoutCategory = getView().findViewById(R.id.layoutCategory);
        proOpenWeb = (ProgressBar) getView().findViewById(R.id.progressBar);
        topLayout = (LinearLayout) getView().findViewById(R.id.topLayout);
        contentLayout = (FrameLayout) getView().findViewById(R.id.contentLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();

        // Uses the larger title height from API 19 up. onConfigurationChanged makes the same
        // choice when returning to portrait.
        int height = getResources().getDimensionPixelOffset(R.dimen.title_height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            height = getResources().getDimensionPixelOffset(R.dimen.title_height_large);
        }
        topLayout.getLayoutParams().height = height;
        // Content starts below the title bar and ends above the navigation bar. For example, a 72
        // px title and a 96 px navigation bar give margins of 0, 72, 0, 96.
        params.setMargins(0, height, 0, getNavigationBarHeight());

        btnToggle = (ImageButton) getView().findViewById(R.id.btnToggle);

        btnToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Requests the opposite orientation. The layout changes that go with it happen in
                // onConfigurationChanged.
                int mCurrentOrientation = getResources().getConfiguration().orientation;
                if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    // 切换为横屏
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    // 切换为竖屏
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

        });
        // The orientation toggle is offered only when sType contains ppt or pdf.
        if (!TextUtils.isEmpty(sType)
            && (sType.contains("ppt") || sType.contains("pdf"))) {
            btnToggle.setVisibility(View.VISIBLE);
        } else {
            btnToggle.setVisibility(View.GONE);
        }
        titleLayout.setBackgroundColor(getResources().getColor(R.color.common_bg_transparent));
        // Starts with no counted time. The first span opens when a page finishes loading in
        // WDWebViewClient.onPageFinished.
        initValidTime();
        // Returning true consumes every long click, which stops the WebView's default long-press
        // handling.
        webview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        WebSettings webSeting = webview.getSettings();

        // 设置加载进来的页面自适应手机屏幕
        webSeting.setLoadWithOverviewMode(true);
        webSeting.setUseWideViewPort(true);
        webSeting.setJavaScriptEnabled(true);
        webSeting.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // WebViewClient就是要让你的WebView支持HTML的各种tag。
        webview.setWebViewClient(new WDWebViewClient());

        webview.setWebChromeClient(mChromeClient);
        if (sUrl != null && sUrl.length() != 0) {
            if (sId != null) {
                // Precondition: the caller has stored the item in CMGlobal.mWmlUIData.item. If it
                // is null, updateView does nothing and no page loads.
                mItem = CMGlobal.getInstance().mWmlUIData.item;
                updateView();
            } else {
                setTitle(sTitle);
                loadUrl(sUrl);
            }
        } else {
            // This fragment is the callback target, so the result comes back through
            // OnUpdateDataFinish, which also dismisses the wait dialog started below.
            mBrowser = new CMBrowser(CMWmlFragment.this);
            if (sType.contains(TYPE_COURSE))
                mBrowser.RequestCoursewareById(sId);
            else if (sType.contains(TYPE_NEWS))
                mBrowser.RequestNewsById(sId);

            startWait();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int mCurrentOrientation = newConfig.orientation;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // 切换为竖屏
            if (viewHandler != null) {
                // viewHandler exists only after some earlier showTitleView call. VIEW_SHOW_ALWAYS
                // keeps the bars shown with no hide scheduled.
                showTitleView(true);
            }
            btnToggle.setImageResource(R.drawable.ic_wml_land);
            topLayout.setBackgroundColor(getResources().getColor(R.color.theme_normal));
            int height = getResources().getDimensionPixelOffset(R.dimen.title_height);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                height = getResources().getDimensionPixelOffset(R.dimen.title_height_large);
            }
            topLayout.getLayoutParams().height = height;
            params.setMargins(0, height, 0, getNavigationBarHeight());

            WindowManager.LayoutParams winParams = getActivity().getWindow().getAttributes();
            // Clears FLAG_FULLSCREEN by ANDing with its complement, which leaves the other window
            // flags unchanged.
            winParams.flags = winParams.flags &~ WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getActivity().getWindow().setAttributes(winParams);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // Forces the popup offsets to be recomputed for the portrait width on the next menu
            // click.
            xoff = 0;
            yoff = 0;
            // Restores the visibility captured in landscape. If landscape never ran,
            // defaultVisible is still 0.
            contentLayout.setSystemUiVisibility(defaultVisible);
            webview.setOnTouchListener(null);
            if (mPopMenu != null) {
                mPopMenu.setOnDismissListener(null);
            }
        } else {
            // Landscape uses the smaller title height on every API level, unlike portrait.
            topLayout.setBackgroundColor(getResources().getColor(R.color.title_trans));
            topLayout.getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.title_height);
            // 切换为横屏
            btnToggle.setImageResource(R.drawable.ic_wml_port);
            // With zero margins the content fills the whole screen behind the overlaid title bar.
            params.setMargins(0, 0, 0, 0);
            WindowManager.LayoutParams winParams = getActivity().getWindow().getAttributes();
            winParams.flags = winParams.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getActivity().getWindow().setAttributes(winParams);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            xoff = 0;
            yoff = 0;
            // Captured only while still 0, so later landscape switches keep the first value rather
            // than reading back the immersive flags set below.
            if (defaultVisible == 0) {
                defaultVisible = contentLayout.getSystemUiVisibility();

            }
            contentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // Shows the bars, then ViewHandler hides them after its 3000 ms timeout.
            showTitleView();
            if (mPopMenu != null) {
                // Closing the popup menu shows the bars again and re-applies the immersive flags.
                mPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        showTitleView();
                        contentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }

                });
            }
            // Each touch-down shows the bars again for a fresh timeout. Returning false leaves the
            // event for the WebView to scroll or click.
            webview.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v,
                                       MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        showTitleView();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Temporary show: the bars fade out after the handler timeout.
     */
    private void showTitleView() {
        showTitleView(false);
    }

    /**
     * Removing any pending VIEW_HIDE first stops an earlier timeout from hiding the bars shown
     * now. For example, a touch 2.5 s into a 3 s timeout restarts the full 3 s.
     */
    private void showTitleView(boolean alway) {
        List<View> list = new ArrayList<>();
        list.add(topLayout);
        list.add(btnToggle);
        if (viewHandler == null) {
            viewHandler = new ViewHandler();
        }
        // The handler holds the list through a WeakReference and nothing else keeps this list, so
        // it may have been collected. In that case, or when the list is empty, a fresh list is
        // installed.
        if (viewHandler.getView() == null || viewHandler.getView().get() == null
            || viewHandler.getView().get().size() == 0
            || viewHandler.getView().get().get(0) == null) {
            viewHandler.setView(list);
        }
        viewHandler.removeMessages(ViewHandler.VIEW_HIDE);
        if (alway) {
            viewHandler.sendEmptyMessage(ViewHandler.VIEW_SHOW_ALWAYS);
        } else {
            viewHandler.sendEmptyMessage(ViewHandler.VIEW_SHOW);
        }

    }

    /**
     * 更新页面信息
     */
    private void updateView() {

        // Does nothing without an item. Otherwise it builds the popup menu and the reply popup,
        // registers the update listener, picks one of three toolbar modes and then loads sUrl. It
        // runs from onActivityCreated and from OnUpdateDataFinish after a fetch.
        if (null != mItem) {

            initPopMenu();
            popcomment();

            // Handles update results for the item. A non-zero Result shows the error. Zero closes
            // the reply popup, clears the editor, updates the count button only when at least one
            // comment exists, and pushes the item to the shared browser list.
            mItem.SetListener(new IMCommon.IMUpdateDataListener() {

                public void OnUpdateDataProgress(int nPercent) {
                }

                public void OnUpdateDataFinish(int Result) {

                    if (getView() != null) {
                        cancelWait();
                        if (Result != 0) {
                            showCallbackMsg(Result);
                        } else {
                            if (mPopComment != null)
                                mPopComment.dismiss();
                            mItem.Refresh();
                            mEditComment.setText("");
                            // Unlike OnRequestFinish, the count is not incremented here. It is
                            // read from the refreshed item and written back unchanged.
                            int count = mItem.GetCommentcount();
                            if (count >= 1) {
                                buttonMore.setText(String.valueOf(count) + getString(R.string.coursecomment));
                                buttonMore.setVisibility(View.VISIBLE);
                            }
                            mItem.SetCommentcount(count);
                            if (CMGlobal.getInstance().mBrowserUIData.browser != null) {
                                CMGlobal.getInstance().mBrowserUIData.browser.Update(mItem);
                                CMGlobal.getInstance().mBrowserUIData.browser.Refresh(mItem);
                            }
                            toastShow(R.string.getrepalynull);
                        }
                    }
                }
            }, this);

            // 横屏模式下的视图
            if (getActivity() instanceof DetailLandActivity) {
                // Tapping the title area toggles the title bar between visible and gone.
                LinearLayout titleMain = (LinearLayout) getView().findViewById(R.id.titlemain);
                titleMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (titleLayout.getVisibility() == View.VISIBLE) {
                            titleLayout.setVisibility(View.GONE);
                        } else {
                            titleLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
            // Mode order matters: isFromTrain is checked before the course flag. A course opened
            // this way gets no menu, no comment button, no report timer and no inactivity dialog.
            if (getArguments().getBoolean("isFromTrain", false)) {
                setMenu(0);
                buttonMore.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(mItem.GetFlag()) && mItem.GetFlag().equalsIgnoreCase(TYPE_COURSE)) {
                setMenu(R.menu.menu_more);
                setMenuOnClick(new Toolbar.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Right-aligns the popup. A 1080 px display, a 400 px popup width and a 24
                        // px right margin give xoff = 656. The value stays cached until an
                        // orientation change resets it.
                        if (xoff == 0) {
                            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                            xoff = wm.getDefaultDisplay().getWidth()
                                   - getResources().getDimensionPixelSize(R.dimen.pop_right_width)
                                   - getResources().getDimensionPixelSize(R.dimen.pop_right_margin_right);
                        }
                        if (yoff == 0) {
                            yoff = getResources().getDimensionPixelSize(R.dimen.pop_right_margin_top);
                        }
                        // For ppt types the bars stay pinned while the menu is open. In landscape,
                        // the dismiss listener later switches back to the timed show.
                        if (!TextUtils.isEmpty(sType) && sType.contains("ppt")) {
                            showTitleView(true);
                        }
                        mPopMenu.openPopupWindow(titleLayout, xoff, yoff);
                        return true;
                    }
                });
                int count = mItem.GetCommentcount();
                buttonMore.setText(String.valueOf(count) + getString(R.string.coursecomment));
                buttonMore.setVisibility(View.VISIBLE);
                buttonMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Course comments are addressed by the set ID, with the courseware ID as
                        // the fourth argument. Request code 1 routes the result to
                        // onFragmentResult.
                        CMCommentFragment fragment = CMCommentFragment.newInstance(getArguments().getString("cTitle"),
                                                                                   ((TCoursewareItem) mItem).GetSetID(),
                                                                                   mItem.GetFlag(),
                                                                                   mItem.GetID(),
                                                                                   mItem.GetEnablecomment());
                        ((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 1, CMWmlFragment.this);
                    }

                });
                // Created only for course items. onPause cancels it when the activity finishes, and
                // onDestroyView when the view goes.
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        report();
                    }
                };
                // Period in milliseconds. With the fallback of 60 seconds, slice is 60000, so the
                // first report runs 60 s after scheduling and then every 60 s on the Timer thread.
                long slice = 1000 * Utils.getConfigInt("sliceinterval", REPORT_TIMING);
                timer.schedule(task, slice, slice);
                // Clears any earlier inactivity state before scheduling the first prompt.
                isAfk = false;
                startAfkRunnable();

            } else {
                // For other items, the toolbar menu toggles the reply popup at the bottom of the
                // fragment's view.
                setMenu(R.menu.menu_comment);
                setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (mPopComment.isShowing()) {
                            mPopComment.dismiss();
                        } else
                            mPopComment.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
                        return true;
                    }
                });
                buttonMore.setText(String.valueOf(mItem.GetCommentcount()) + getString(R.string.coursecomment));
                buttonMore.setVisibility(View.VISIBLE);
                buttonMore.setOnClickListener(mCommentOnClickListener);
                // When comments are disabled, the menu just set is removed again.
                if (!mItem.GetEnablecomment())
                    setMenu(0);// 关闭评论
            }
            // Applies after all three modes, including the isFromTrain mode.
            if (!mItem.GetEnablecomment()) {
                buttonMore.setVisibility(View.GONE);
            }
            // loadUrl ignores a null or empty sUrl, so the menus can exist without a page.
            loadUrl(sUrl);
        }
    }

    /**
     * Sets up the inactivity check. After DialogUtils.SHOW_DIALOG_TIME seconds, a non-cancelable
     * dialog appears and counts down once per second from 20. Confirming stops the countdown,
     * schedules the next prompt and increases currIndex. Reaching 0 sets isAfk, closes the dialog
     * and finishes the screen. Both runnables run on the UI thread through the view's queue and do
     * nothing once getView() returns null.
     */
    private void startAfkRunnable() {

        finishRunnable = new Runnable() {

            @Override
            public void run() {
                if (getView() != null) {
                    // The countdown starts at 20 and drops by one per tick, so the 20th tick,
                    // about 20 seconds after the dialog appears, reaches 0. Each earlier tick
                    // rebuilds the button text with the remaining count.
                    cdTime--;
                    if (cdTime == 0) {
                        // isAfk is set before finish, so the report triggered by onPause or
                        // onDestroyView sends nothing for the idle stretch.
                        isAfk = true;
                        learnedDialog.dismiss();
                        finish();
                    } else {
                        Button btn = learnedDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        btn.setText(getString(R.string.coursewate_yes, cdTime));
                        btn.invalidate();
                        if (getView() != null) {
                            getView().postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
        showDialogRunnable = new Runnable() {

            @Override
            public void run() {
                if (getView() != null) {
                    // Each prompt restarts the countdown at 20.
                    cdTime = 20;
                    learnedDialog = DialogUtils.createAlertDialog(getActivity())
                                               .setMessage(getString(R.string.courseware_learned_30,
                                                                     CMWmlFragment.this.currIndex
                                                                               * 30))
                                               .setPositiveButton(getString(R.string.coursewate_yes,
                                                                            cdTime),
                                                                  new DialogInterface.OnClickListener() {
                                                                      @Override
                                                                      public void onClick(DialogInterface dialog,
                                                                                          int which) {
                                                                          if (getView() != null) {
                                                                              // Removes the pending countdown tick. The
                                                                              // AlertDialog button closes the dialog itself.
                                                                              getView().removeCallbacks(finishRunnable);
                                                                              // 30分钟后再次弹框
                                                                              getView().postDelayed(showDialogRunnable,
                                                                                                    DialogUtils.SHOW_DIALOG_TIME * 1000L);
                                                                              // Incremented after the next prompt is scheduled but
                                                                              // before it runs, so that prompt's message uses the
                                                                              // new value.
                                                                              currIndex++;
                                                                          }

                                                                      }
                                                                  })
                                               .setCancelable(false)
                                               .show();
                    if (getView() != null) {
                        getView().postDelayed(finishRunnable, 1000);
                    }
                }

            }
        };
        // Posting needs the view. Without a view nothing is scheduled and no prompt appears.
        if (getView() != null) {
            /** 默认30分钟弹框，防止页面无操作时继续计时 **/
            getView().postDelayed(showDialogRunnable, DialogUtils.SHOW_DIALOG_TIME * 1000L);
        }

    }

    /**
     * Builds the bottom reply popup. It is focusable so the EditText can take the keyboard, and
     * outside-touchable with a transparent background so a touch outside closes it. The commit
     * button starts disabled and is enabled while the field holds any characters, even only
     * spaces, which mCommentListener then rejects.
     */
    @SuppressLint("InflateParams")
    private void popcomment() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.bot_ui_reply, null);
        mPopComment = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopComment.setOutsideTouchable(true);
        mPopComment.setFocusable(true);
        mPopComment.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopComment.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        mPopComment.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        rCommit = (LinearLayout) view.findViewById(R.id.commitrepaly);
        mEditComment = (EditText) rCommit.findViewById(R.id.edit);
        mEditComment.setHint(getString(R.string.addcomment));
        btnCommit = (Button) rCommit.findViewById(R.id.replaycomit);
        btnCommit.setEnabled(false);
        mEditComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s,
                                      int start,
                                      int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start,
                                          int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The enabled state depends on the raw length, before any trimming.
                if (Integer.valueOf(s.length()) == 0) {
                    btnCommit.setEnabled(false);
                } else {
                    btnCommit.setEnabled(true);
                }
            }
        });

        btnCommit.setOnClickListener(mCommentListener);
    }

    /**
     * popwindow初始化
     */
    @SuppressLint("InflateParams")
    private void initPopMenu() {
        // The popup window and its list view are created once and reused, but the entry list and
        // adapter are rebuilt on every call. Each updateView therefore reflects the current
        // comment, share and rating settings.
        if (null == mPopMenu) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_right, null);
            mPopListView = (RecyclerView) view.findViewById(R.id.listview);
            mPopMenu = new PopUtils(getActivity(), view, mLayoutCategory);
        }

        List<PopAdapterRight.PopItem> list = new ArrayList<PopAdapterRight.PopItem>();

        if (mItem.GetEnablecomment()) {
            PopAdapterRight.PopItem popComment = new PopAdapterRight.PopItem();
            popComment.titleId = R.string.coursecomment;
            popComment.iconId = R.drawable.pop_ic_comment_left;
            list.add(popComment);
        }

        // Boolean.parseBoolean returns true only for the text true, in any letter case. A missing
        // or different hasInvi value hides the share entry.
        boolean canShare = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));
        if (canShare) {
            PopAdapterRight.PopItem item = new PopAdapterRight.PopItem();
            item.titleId = R.string.share;
            item.iconId = R.drawable.pop_ic_share_left_fg;
            list.add(item);
        }

        if (mItem.GetEnablerating()) {
            PopAdapterRight.PopItem item = new PopAdapterRight.PopItem();
            item.titleId = R.string.like;
            item.iconId = R.drawable.pop_ic_like_left;
            if (mItem.GetIsRated()) {
                item.isSelected = true;
            } else {
                item.isSelected = false;
            }

            list.add(item);
        }

        mPopAdapter = new PopAdapterRight(getActivity(), list, mPopListView, new XRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View v,
                                    int position) {
                // Entries are told apart by their title string resource, so each titleId must
                // appear at most once in the list.
                PopAdapterRight.PopItem popItem = (PopAdapterRight.PopItem) ((PopAdapterRight) mPopListView.getAdapter()).getItem(position);
                CMGlobal.getInstance();

                // 点击完成之后，检查当前点到的是哪一个框，根据点击的改变item的内容
                switch (popItem.titleId) {
                    case R.string.like:
                        // The like entry is marked selected at once, before the rating request
                        // returns. OnRating later reports the outcome.
                        popItem.isSelected = true;
                        if (mItem.GetIsRated()) {
                            toastShow(R.string.duplicaterating);
                        } else {
                            mItem.RatingCourseinfo();
                        }
                        break;
                    case R.string.share:
                        Bundle bundle = new Bundle();
                        // Setting isToNext keeps the study-time span open while the share screen
                        // covers this one.
                        bundle.putInt("selectmode", 4);
                        bundle.putInt("model", mItem.GetModel());
                        bundle.putString("flag", mItem.GetFlag());
                        bundle.putString("title", mItem.GetTitle());
                        bundle.putString("desc", mItem.GetDesc());
                        bundle.putString("image", mItem.GetThumbs());
                        bundle.putString("sid", mItem.GetID());
                        isToNext = true;
                        CMInteractiveFragment wmlFragment = CMInteractiveFragment.newInstance(1,
                                                                                              bundle);
                        ((BaseActivity) getActivity()).PushFragmentToDetails(wmlFragment);
                        break;
                    case R.string.coursecomment:
                        CMGlobal.HideIME(getActivity(), mEditComment);
                        if (mPopComment.isShowing()) {
                            mPopComment.dismiss();
                        } else {
                            mPopComment.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
                        }
                        break;
                    default:
                        break;
                }
                // Refreshes the entries so the like highlight shows, then closes the menu
                // whichever entry was chosen.
                mPopAdapter.notifyDataSetChanged();
                mPopMenu.dismiss();
            }
        });
        mPopListView.setAdapter(mPopAdapter);

    }

    /**
     * Closes the open span unless the pause comes from a link this fragment opened itself
     * (isToNext), in which case time keeps counting. When the activity is finishing, the last time
     * is reported and the timer cancelled here. Nulling timer stops onDestroyView from reporting a
     * second time.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!isToNext) {
            pauseValid();
        }

        if (getActivity().isFinishing()) {
            report();
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        }
    }

    @Override
    public void onResume() {
        // Timing restarts here only when some time is already counted, or was reported while
        // paused, and the pause was a real one. Otherwise the span is still open, or
        // onPageFinished starts it.
        synchronized (this) {
            if (validTime != 0 || reportedWhilePaused) {
                if (!isToNext) {
                    resumeValid();
                }
            }
            reportedWhilePaused = false;
        }
        // Reset after the check, so the next pause counts as a real one unless another link sets
        // the flag again.
        isToNext = false;
        // Re-applies the same immersive flags as onConfigurationChanged whenever the fragment
        // resumes in landscape.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The report timer goes with the view, after the last counted time is sent. updateView
        // creates a new one when the view is built again.
        if (timer != null) {
            report();
            timer.cancel();
            timer = null;
        }
        // The WebView is stopped, emptied and removed from its parent before destroy.
        // WebView.destroy expects a detached view, and this one lives in the activity's layout.
        if (null != webview) {
            webview.setVisibility(View.GONE);
            webview.stopLoading();
            webview.removeAllViews();

            ViewGroup viewGroup = ((ViewGroup) webview.getParent());
            if (viewGroup != null)
                viewGroup.removeView(webview);
            webview.destroy();
            webview = null;
        }
        if (mServer != null) {
            this.mServer.stop();
            mServer = null;
        }
        // Removes the pending inactivity callbacks, so neither the prompt nor the countdown runs
        // after the view is gone.
        if (getView() != null) {
            if (showDialogRunnable != null && finishRunnable != null) {
                getView().removeCallbacks(showDialogRunnable);
                getView().removeCallbacks(finishRunnable);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void loadUrl(String surl) {
        if (surl != null && surl.length() > 0) {// 如果是scorm课件
            if (surl.startsWith("file://")) {
                if (null != mServer) {
                    mServer.stop();
                    mServer = null;
                }

                // Precondition: surl begins with base, since sub is taken by cutting base.length()
                // characters from its front.
                String root = CMGlobal.getInstance().GetDataDir() + "/dld/download";
                String base = "file://" + root;

                // 首次运行时删除旧的Scripts目录，重新从assets复制
                File f = new File(root + "/Scripts");
                SharedPreferences spf = getActivity().getSharedPreferences("guide", Context.MODE_PRIVATE);
                // One-time flag in the guide preferences. On its first true read, the existing
                // Scripts folder is deleted, and the flag is committed as false so later loads
                // keep the folder.
                boolean scorm_first_120 = spf.getBoolean("scorm_first_120", true);
                if (scorm_first_120) {
                    if (f.exists()) {
                        FileUtils.deleteFile(f);
                    }
                    SharedPreferences.Editor editor = spf.edit();
                    editor.putBoolean("scorm_first_120", false);
                    editor.commit();
                }
                // Copies the assets whenever the folder is missing and mkdirs succeeds. A copy
                // failure is only logged, and the page load goes ahead.
                if (!f.exists()) {
                    if (f.mkdirs()) {
                        try {
                            FileUtils.CopyAssetsTo(getActivity().getAssets(),
                                                   "Scripts",
                                                   root + "/Scripts");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }
                LocalScormWebServer.GetScormVer(surl);
                Map<String, String> filters = new HashMap<String, String>();
                String sub = surl.substring(base.length());
                filters.put("@index", sub);
                boolean noframeset = LocalScormWebServer.noFrameSet(surl);
                mServer = LocalScormWebServer.RunSimpleWebServer(root, filters, noframeset);

                try {
                    mServer.start();
                    String str = "http://127.0.0.1:8000";
                    if (!noframeset)
                        surl = str.concat(sub.concat("/"));
                    else
                        surl = str.concat("/");
                } catch (Exception e) {
                    e.printStackTrace();
                    mServer = null;
                }

            }

            webview.loadUrl(surl);

        }
    }

    /**
     * 加载页面失败的重新加载机制
     */
    @Override
    protected void emptyRefresh() {
        loadUrl(sUrl);
        super.emptyRefresh();
    }

    /**
     * Handles the result of a comment send; the reply popup closes in both cases. On success the
     * local count goes up by one (4 becomes 5, for example), is saved with Update, and is pushed
     * to the shared browser list.
     */
    @Override
    public void OnRequestFinish(int Result) {
        if (getView() != null) {
            cancelWait();
            if (mPopComment != null)
                mPopComment.dismiss();
            if (Result != 0) {
                showCallbackMsg(Result);
                return;
            }

            mEditComment.setText("");
            int count = mItem.GetCommentcount() + 1;
            if (count >= 1) {
                buttonMore.setText(String.valueOf(count) + getString(R.string.coursecomment));
                buttonMore.setVisibility(View.VISIBLE);
            }
            mItem.SetCommentcount(count);
            mItem.Update();
            mItem.Refresh();
            if (CMGlobal.getInstance().mBrowserUIData.browser != null) {
                CMGlobal.getInstance().mBrowserUIData.browser.Update(mItem);
                CMGlobal.getInstance().mBrowserUIData.browser.Refresh(mItem);
            }
            toastShow(R.string.getrepalynull);
        }
    }

    /* Overriding WebViewClient class */
    public class WDWebViewClient extends WebViewClient {
        // This method will be called when the Page has finished loading
        @Override
        public void onPageFinished(WebView view,
                                   String url) {
            // Each finished page load stamps a new start time, opening a span that onPause or
            // report later closes.
            super.onPageFinished(view, url);
            cancelWait();
            proOpenWeb.setProgress(0);
            proOpenWeb.setVisibility(View.GONE);
            resumeValid();
        }

        @Override
        public void onReceivedError(WebView view,
                                    int errorCode,
                                    String description,
                                    String failingUrl) {
            // Shows the web empty layout and replaces the page body's markup with the contents of
            // data through a javascript: URL.
            getEmptyLayout(EmptyType.Web).setVisibility(View.VISIBLE);
            proOpenWeb.setVisibility(View.GONE);
            proOpenWeb.setProgress(0);

            String data = "";
            view.loadUrl("javascript:document.body.innerHTML=\"" + data + "\"");
        }

        @Override
        public void onPageStarted(WebView view,
                                  String url,
                                  Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            proOpenWeb.setVisibility(View.VISIBLE);
        }

        // ulp:// 链接跳转到对应的页面，视频链接交给播放器
        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                String url) {
            if (url.toLowerCase(Locale.getDefault()).contains("ulp://")
                && url.toLowerCase(Locale.getDefault()).contains("gotoclass")) {
                // With no '=' in the URL, indexOf gives -1, so the slice starts at index 0 and
                // runs to the end or to the first '&'.
                String newStr = null;
                if (!url.contains("&")) {
                    newStr = url.substring(url.indexOf("=") + 1, url.length());
                } else {
                    newStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }

                CMGlobal.getInstance().mBrowserUIData.item = null;
                isToNext = true;
                CMCourseInfoFragment fragment = CMCourseInfoFragment.newInstance(-1,
                                                                                 newStr,
                                                                                 1);
                ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                return true;
            } else if (url.toLowerCase(Locale.getDefault()).contains("ulp://")
                       && url.toLowerCase(Locale.getDefault()).contains("gotocourseware")) {
                String wareStr = null;
                if (!url.contains("&")) {
                    wareStr = url.substring(url.indexOf("=") + 1, url.length());
                } else {
                    wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }
                isToNext = true;
                // Opens a new fragment of this class with no URL, so it fetches the courseware by
                // ID through CMBrowser.
                CMWmlFragment fragment = CMWmlFragment.newInstance(wareStr, null, null, CMWmlFragment.TYPE_COURSE);
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
                return true;
            } else if (url.toLowerCase(Locale.getDefault()).contains("ulp://")
                       && url.toLowerCase(Locale.getDefault()).contains("gotonews")) {
                String wareStr = null;
                if (!url.contains("&")) {
                    wareStr = url.substring(url.indexOf("=") + 1, url.length());
                } else {
                    wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }
                isToNext = true;
                // Same as the courseware branch, but with the news type, so the new fragment calls
                // RequestNewsById.
                CMWmlFragment fragment = CMWmlFragment.newInstance(wareStr, null, null, CMWmlFragment.TYPE_NEWS);
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
                return true;
            } else if (url.toLowerCase(Locale.getDefault()).contains("ulp://")
                       && url.toLowerCase(Locale.getDefault()).contains("gotosurvey")) {
                String wareStr = null;
                if (!url.contains("&")) {
                    wareStr = url.substring(url.indexOf("=") + 1, url.length());
                } else {
                    wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }

                isToNext = true;
                CMGlobal.getInstance().mExamExeciseUIData.surveyitem = null;
                // The second argument differs per branch: 1 here, 3 for gotoexam and 2 for
                // gotoexercise.
                CMSurveyMedelFragment fragment = CMSurveyMedelFragment.newInstance(1,
                                                                                   1,
                                                                                   wareStr,
                                                                                   null);
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
                return true;
            } else if (url.toLowerCase(Locale.getDefault()).contains("ulp://")
                       && url.toLowerCase(Locale.getDefault()).contains("gotoexam")) {
                String wareStr = null;
                if (!url.contains("&")) {
                    wareStr = url.substring(url.indexOf("=") + 1, url.length());
                } else {
                    wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }

                // Clears both the cached exam list and the exam item before the exam screen opens.
                CMGlobal.getInstance().mExamExeciseUIData.examelist = null;
                CMGlobal.getInstance().mExamExeciseUIData.examitem = null;
                isToNext = true;
                CMSurveyMedelFragment fragment = CMSurveyMedelFragment.newInstance(1,
                                                                                   3,
                                                                                   wareStr,
                                                                                   null);
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
                return true;
            } else if (url.toLowerCase(Locale.getDefault()).contains("ulp://")
                       && url.toLowerCase(Locale.getDefault()).contains("gotoexercise")) {
                String wareStr = null;
                if (!url.contains("&")) {
                    wareStr = url.substring(url.indexOf("=") + 1, url.length());
                } else {
                    wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }

                CMGlobal.getInstance().mExamExeciseUIData.exexiselist = null;
                CMGlobal.getInstance().mExamExeciseUIData.exciseitem = null;
                isToNext = true;
                CMSurveyMedelFragment fragment = CMSurveyMedelFragment.newInstance(1,
                                                                                   2,
                                                                                   wareStr,
                                                                                   null);
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);
                return true;
            } else if (url.toLowerCase(Locale.getDefault()).contains("ulp://")
                       && url.toLowerCase(Locale.getDefault()).contains("gotoqa")) {
                String wareStr = null;
                if (!url.contains("&")) {
                    wareStr = url.substring(url.indexOf("=") + 1, url.length());
                } else {
                    wareStr = url.substring(url.indexOf("=") + 1, url.indexOf("&"));
                }

                isToNext = true;
                CMGlobal.getInstance().mQaUIData.item = null;
                CMQDetailFragment fragment = CMQDetailFragment.newInstance(wareStr);
                ((BaseActivity) getActivity()).PushFragmentToDetailsWithPopAll(fragment);

                return true;
            } else if (url.toLowerCase(Locale.getDefault()).contains("flag=course&_cwid=")
                       || url.toLowerCase(Locale.getDefault()).contains("3mv")
                       || url.toLowerCase(Locale.getDefault()).contains("mp4")) {
                // URLs containing the course flag text, 3mv or mp4 open CMVideoUI with the type
                // fixed to video/3mv. The title is the current item's title, or empty when there
                // is no item.
                CMGlobal.getInstance().mPlayUIData.item = null;
                Intent result = new Intent();
                result.setClass(getActivity(), CMVideoUI.class);
                result.putExtra("url", url);
                result.putExtra("type", "video/3mv");
                isToNext = true;
                result.putExtra("title", mItem == null ? "" : mItem.GetTitle());
                startActivity(result);
                return true;
            }
            // Every other URL loads in the WebView as usual.
            return false;
        }
    }

    /**
     * Result 0 marks the item rated and saves it, so a later like click shows duplicaterating
     * without sending a request. Result -14 shows the duplicate message, and any other code shows
     * the network error.
     */
    @Override
    public void OnRating(int nNewRating,
                         int Result) {
        if (getView() != null) {
            if (Result == 0) {
                toastShow(R.string.ratingsuccess);
                mItem.SetIsRated(true);
                mItem.Update();
                mItem.Refresh();
            } else if (Result == -14) {
                toastShow(R.string.duplicaterating);
            } else {
                toastShow(R.string.networkerr);
            }
        }
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    /**
     * Continues the fetch begun in onActivityCreated. Results 0 and 4 both count as success and
     * use the first entry. The four listed media types open CMVideoUI and audio/mp3 opens
     * CMWareAudioFragment, both finishing this screen; every other type stays here through
     * updateView. Result -17 shows a dialog whose only button finishes; other codes go to
     * showCallbackMsg.
     */
    @Override
    public void OnUpdateDataFinish(int Result) {
        if (getView() != null) {
            cancelWait();
            if (Result == 0 || Result == 4) {
                if (mBrowser.size() > 0) {
                    mItem = (TBrowserItem) mBrowser.get(0);
                    // The item URL is formatted by CMGeneral.FormatUrlBySID first. The same sUrl
                    // later goes to the player or to loadUrl.
                    sUrl = new CMGeneral().FormatUrlBySID(mItem.GetUrl());

                    String wareType = mItem.GetType();
                    // Type comparisons ignore case, so VIDEO/MP4 also matches.
                    if (wareType.equalsIgnoreCase("video/3mv")
                        || wareType.equalsIgnoreCase("audio/3ma")
                        || wareType.equalsIgnoreCase("audio/aac")
                        || wareType.equalsIgnoreCase("video/mp4")) {
                        // The player gets the item through CMGlobal.mPlayUIData, alongside the
                        // intent extras.
                        CMGlobal.getInstance().mPlayUIData.item = mItem;
                        Intent result = new Intent();
                        result.setClass(getActivity(), CMVideoUI.class);
                        result.putExtra("url", sUrl);
                        result.putExtra("type", wareType);
                        result.putExtra("title", mItem == null ? "" : mItem.GetTitle());
                        startActivity(result);
                        finish();
                    } else if (wareType.equalsIgnoreCase("audio/mp3")) {
                        CMGlobal.getInstance().mPlayUIData.item = mItem;
                        BaseFragment fragment = CMWareAudioFragment.newInstance(mItem.GetID(),
                                                                                sUrl,
                                                                                mItem.GetTitle());
                        ((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
                        finish();
                    } else {
                        updateView();
                    }
                } else {
                    // A successful response with no entries shows searchfail and keeps the screen
                    // open.
                    toastShow(R.string.searchfail);
                }
            } else if (Result == -17) {
                DialogUtils.createAlertDialog(getActivity())
                           .setMessage(R.string.nopowercourseware)
                           .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog,
                                                   int which) {
                                   finish();
                               }
                           })
                           .setCancelable(false)
                           .create()
                           .show();
            } else
                showCallbackMsg(Result);
        }
    }

    @Override
    public void onFragmentResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // Request code 1 matches both comment buttons. The returned commentCount (0 when absent)
        // is added to the stored count: 3 existing plus 2 new gives 5.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                int count = data.getIntExtra("commentCount", 0);
                mItem.SetCommentcount(mItem.GetCommentcount() + count);
                mItem.Update();
                mItem.Refresh();
                buttonMore.setText(String.valueOf(mItem.GetCommentcount()) + getString(R.string.coursecomment));
                buttonMore.setVisibility(View.VISIBLE);
                if (CMGlobal.getInstance().mBrowserUIData.browser != null) {
                    CMGlobal.getInstance().mBrowserUIData.browser.Update(mItem);
                    CMGlobal.getInstance().mBrowserUIData.browser.Refresh(mItem);
                }
            }
        }
    }

    /**
     * Runs on the Timer thread every slice and once more when the activity finishes or the view
     * goes. It sends the seconds counted since the last report, then starts a new span, if one was
     * open, so the next report counts only new time.
     */
    private void report() {
        // Once the inactivity countdown has expired, this returns before any work, so neither the
        // Timer nor onPause or onDestroyView sends time after that.
        if (isAfk) {
            return;
        }

        // Only courseware items are reported; for any other item nothing is sent.
        if (mItem instanceof TCoursewareItem) {
            int v;
            synchronized (this) {
                // running records whether a span was open, so it can be reopened after the reset;
                // pauseValid folds that span into validTime first. Example: validTime 30000 plus
                // an open span of 31500 ms gives 61500, so v = 61, and initValidTime drops the 500
                // ms remainder.
                boolean running = mStartTime != 0;
                pauseValid();

                v = validTime / 1000;
                // Time counted while paused is sent now and zeroed, so onResume would see
                // validTime 0. This flag tells onResume to restart timing anyway.
                if (!running && validTime != 0) {
                    reportedWhilePaused = true;
                }

                initValidTime();
                if (running) {
                    resumeValid();
                }
            }

            // The report is built after the lock is released, so the UI thread's lifecycle calls
            // do not wait on CMReportData.Report.
            TReportCoursewareItem t = new TReportCoursewareItem();
            t.SetID(mItem.GetID());
            t.SetType("courseware");
            // The course ID comes from the set ID, which is why mItem must be a TCoursewareItem
            // here.
            t.SetCourseID(((TCoursewareItem) mItem).GetSetID());
            t.SetTime(v);
            CMReportData.GetInstance().Report(t);
        }
    }

    /**
     * Consumes back only while the WebView has history; returning false leaves back handling to
     * the activity.
     */
    @Override
    public boolean onBackPressed() {
        boolean temp = false;
        if (webview.canGoBack()) {
            webview.goBack();
            temp = true;
        }
        return temp;
    }

    /**
     * The three timing helpers are synchronized on the fragment, the same monitor that report and
     * onResume lock, so the Timer thread and the UI thread see consistent values.
     */
    private synchronized void initValidTime() {
        validTime = 0;
    }

    /**
     * Opens a span by stamping the current time. pauseValid or report closes it.
     */
    private synchronized void resumeValid() {
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Adds the elapsed milliseconds of an open span and marks no span open; with no span open,
     * validTime is left as it is. The int cast holds spans up to about 24.8 days.
     */
    private synchronized void pauseValid() {
        if (mStartTime != 0)
            validTime += (int) (System.currentTimeMillis() - mStartTime);
        mStartTime = 0;
    }

    /**
     * 不在fitsystemwindows里用的沉浸的状态
     */
    @Override
    protected void setStatusBar() {
        // Replaces BaseFragment's status bar handling with StatusBarUtil.setTranslucent, passing
        // 0.
        StatusBarUtil.setTranslucent(getActivity(), 0);
    }

    /**
     * Shows and hides a list of views with 300 ms alpha fades, on the thread whose looper it was
     * created on. VIEW_SHOW fades in and then posts VIEW_HIDE after timeout. VIEW_SHOW_ALWAYS
     * fades in with no hide. VIEW_HIDE fades out and sets the views to GONE when the fade ends.
     */
    public static class ViewHandler extends Handler {

        public static final int     VIEW_SHOW = 1;
        public static final int     VIEW_HIDE = 2;
        public static final int     VIEW_SHOW_ALWAYS = 3;

        /**
         * Held weakly, so this handler does not keep the fragment's views alive; callers must
         * check that the list is still there.
         */
        private WeakReference<List<View>> view       = null;
        /**
         * Delay in milliseconds between a VIEW_SHOW and its automatic VIEW_HIDE; the one-argument
         * constructor overrides it.
         */
        private int                 timeout   = 3000;
        public int                  status    = VIEW_HIDE;

        public ViewHandler() {
            super();
        }

        public ViewHandler(int timeout) {
            super();
            this.timeout = timeout;
        }

        public void setView(List<View> view) {
            this.view = new WeakReference<>(view);
        }

        public WeakReference<List<View>> getView() {
            return this.view;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ViewHandler.VIEW_SHOW:

                    show();
                    sendEmptyMessageDelayed(VIEW_HIDE, timeout);

                    break;
                case ViewHandler.VIEW_HIDE:

                    hide();

                    break;
                case ViewHandler.VIEW_SHOW_ALWAYS:
                    show();
                    break;
                default:
                    break;
            }
            // status is updated after handling, so show() sees the state from the previous
            // message.
            status = msg.what;
        }

        private void show() {
            if (view.get() != null) {
                // Views fade in only from the hidden state. A show that arrives while the views
                // are visible leaves them as they are, so repeated touches do not restart the
                // fade.
                if (status == VIEW_HIDE) {
                    Iterator<View> iter = view.get().iterator();
                    while (iter.hasNext()) {
                        View v = iter.next();
                        v.setVisibility(View.VISIBLE);
                        showAnim(v);
                    }
                }
            }
        }

        /**
         * Clears any running animation, then fades alpha from 0 to 1 over 300 ms.
         */
        private void showAnim(View v) {
            v.clearAnimation();
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
            ObjectAnimator valuesObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(v, alpha);
            valuesObjectAnimator.setDuration(300);
            valuesObjectAnimator.start();
        }

        private void hideAnim(View v) {
            v.clearAnimation();
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
            ObjectAnimator valuesObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(v, alpha);
            valuesObjectAnimator.setDuration(300);
            valuesObjectAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view leaves the layout only after the 300 ms fade has finished.
                    v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            valuesObjectAnimator.start();
        }

        private void hide() {
            if (view.get() != null) {
                Iterator<View> iter = view.get().iterator();
                while (iter.hasNext()) {
                    View v = iter.next();
                    hideAnim(v);
                }
            }
        }
    }

    /**
     * Returns 0 on devices that report a permanent menu key or a hardware back key. Otherwise it
     * reads the system navigation_bar_height dimension, which is used as the bottom content margin
     * in portrait.
     */
    public int getNavigationBarHeight() {
        int navigationBarHeight = 0;
        // 获取系统底部虚拟按键区域的高度
        boolean hasMenuKey = ViewConfiguration.get(getActivity()).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey) {
            Resources resources = getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
    }
}
