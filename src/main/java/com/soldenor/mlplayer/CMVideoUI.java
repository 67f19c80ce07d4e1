/*
 * Plays one video or audio lesson full screen, using a downloaded local file when one exists and
 * otherwise a formatted URL, and shows a guide panel for the loading, end and error states. Player
 * listeners drive a study clock: validTime adds up the milliseconds between resumeValid and
 * pauseValid, and report() turns it into seconds plus a progress percentage and sends it through
 * CMReportData. A report is sent once a minute from a Timer and once more when the activity
 * finishes. After playback is prepared, a repeating dialog asks the learner to confirm presence
 * and closes the activity if a 20 second countdown runs out. For a current item not opened from
 * training, a popup menu offers comment, share and like actions.
 */
package com.soldenor.mlplayer;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMReportData;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.business.TReportCoursewareItem;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.ui.MaterialProgressDrawable;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.ui.videocontroller.VideoControllerView;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.StatusBarUtil;
import com.soldenor.zyhy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.example.widget.media.IjkVideoView;
import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Video player.
 */
public class CMVideoUI extends BaseActivity implements IMCommon.IMRatingListener, IMCommon.IMUpdateDataListener {
    private static final String TAG = "CMVideoUI";
    private IjkVideoView mVideoView;
    private VideoControllerView mController = null;
    FrameLayout rootView = null;

    private PopupWindow mPopMenu = null;

    private boolean m_bHasCal = false;
    private Rect m_showRect = new Rect();
    /**
     * Created with the activity on the main thread, so runnables posted to it from the Timer
     * thread run report() on the UI thread.
     */
    private Handler mHandler = new Handler();
    private TBrowserItem mComment = null;

    /**
     * Popup menu offsets in pixels; 0 means not yet computed, so each is worked out on the first
     * menu open and then reused.
     */
    int xoff = 0;
    int yoff = 0;

    boolean isFromTrain = false;

    private static final int REPORT_TIMING = 60000;// Statistic study record time. Every minute.
    /**
     * Wall clock start of the current counted interval in milliseconds; 0 means the study clock is
     * stopped.
     */
    private long mStartTime = 0;
    /**
     * Drives the periodic report; created in onPrepared and cancelled in onPause when finishing,
     * or in onDestroy.
     */
    Timer timer = null;

    private AlertDialog learnedDialog = null;

    private boolean isAfk = false;// Whether AFK.
    private int cdTime = 20; // Remaining time(s).
    Button btL = null;
    PopAdapterRightAphla mPopAdapter = null;

    private String mTitle = null;

    Runnable finishRunnable = null;
    Runnable showDialogRunnable = null;
    /**
     * Starts at 1 and grows by one per confirmed prompt; the dialog message shows 30 times this
     * value, so the first prompt says 30 and the second says 60.
     */
    int currIndex = 1;

    boolean mBackPressed = false;// If pressed the system back key.

    private MaterialProgressDrawable mProgress;
    private ImageView mProgressView;
    private View mGuide;
    private ImageButton mGuideBut;
    private TextView mGuideText;

    private boolean mAutoPaused = false;// Paused automatically in onPause.
    private int validTime = 0;// Record the time of the effective learning.

    public CMVideoUI() {
        mController = null;
    }

    /**
     * Wires the player, controller, popup menu and guide views; it looks up views, so it must run
     * after setContentView, and it uses mTitle and isFromTrain, so those must be read first.
     */
    private void initView() {
        mComment = CMGlobal.getInstance().mPlayUIData.item;

        rootView = (FrameLayout) findViewById(R.id.controllLayout);
        // Play mode 1 starts in landscape and any other value in portrait; the controller is then
        // given the requested orientation so its toggle matches.
        if (CMSettings.GetInstance().GetPlayMode() == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mVideoView = (IjkVideoView) findViewById(R.id.videoctrl);
        mController = new VideoControllerView(this);
        mVideoView.setMediaController(mController);
        mVideoView.setOnInfoListener(mInfoListener);
        mVideoView.setOnPreparedListener(mPreparedListener);
        mVideoView.setOnCompletionListener(mCompletionListener);
        mVideoView.setOnErrorListener(mErrorListener);

        // Setting the orientation state.
        mController.setOrientation(getRequestedOrientation());
        mController.setOnOrientationChanged(mOrientationListener);

        // Setting the back button.
        mController.setOnBackClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The popup menu and its right button exist only with a current item outside training;
        // otherwise the right button is hidden and mPopMenu stays null.
        if (mComment != null && !isFromTrain) {
            mComment.SetListener(this, this);
            CreatePopMenu();

            // Setting the pop menu.
            mController.setRightOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPopMenu.isShowing()) {
                        mPopMenu.dismiss();
                    } else {
                        // Example: with a 1080 px screen, a 400 px popup width and a 16 px right
                        // margin, the x offset is 1080 - 400 - 16 = 664 px.
                        if (xoff == 0) {
                            CMGlobal.getScreenSize();
                            xoff = CMGlobal.mWidth - getResources().getDimensionPixelSize(R.dimen.pop_right_width) - getResources().getDimensionPixelSize(R.dimen.pop_right_margin_right);
                        }
                        if (yoff == 0)
                            yoff = getResources().getDimensionPixelSize(R.dimen.pop_right_margin_top);
                        mPopMenu.showAsDropDown((ViewGroup) v.getParent(), xoff, yoff);
                        mPopMenu.update();
                        // Keeps the controller visible for 20000 ms so the bar the menu drops from
                        // does not hide while the menu is open.
                        mController.show(20000);
                    }
                }
            });
        } else {
            mController.setRightNavNone();
        }

        mController.setTitle(mTitle);

        mGuide = findViewById(R.id.guide);
        mGuideBut = (ImageButton) findViewById(R.id.but);
        mGuideText = (TextView) findViewById(R.id.text);

        mProgressView = (ImageView) findViewById(R.id.progressWheel);
        mProgress = new MaterialProgressDrawable(this, mProgressView);
        mProgressView.setImageDrawable(mProgress);
    }

    void HideGuide() {
        mGuide.setVisibility(View.GONE);
    }

    /**
     * Hides the controller first so it does not cover the end panel; the restart button then hides
     * the guide and calls start again on the same video.
     */
    void ShowGuideEnd() {
        if (mController.isShowing()) {
            mController.toggleContollerView();
        }
        mGuide.setVisibility(View.VISIBLE);
        mGuideBut.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
        mProgress.stop();
        mGuideBut.setImageResource(R.drawable.but_playerrestart);
        mGuideBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HideGuide();
                mVideoView.start();
            }
        });
        mGuideText.setText(R.string.playerend);
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTranslucent(this);
    }

    /**
     * Shows the spinner and the title from the intent extras; the button is hidden and its
     * listener cleared so the restart handler from ShowGuideEnd cannot fire while loading.
     */
    void ShowGuideStart() {
        mGuide.setVisibility(View.VISIBLE);
        mGuideBut.setVisibility(View.GONE);
        mProgressView.setVisibility(View.VISIBLE);
        mProgress.start();
        mGuideBut.setOnClickListener(null);
        mGuideText.setText(getString(R.string.playerstart, getIntent().getExtras().getString("title")));
    }

    /**
     * Used on playback error: stops the spinner and replaces the text, leaving the panel visible.
     */
    void ChangeGuideText(String message) {
        mProgressView.setVisibility(View.GONE);
        mProgress.stop();
        mGuideText.setText(message);
    }

    /**
     * Builds the menu from the item's settings, in this order: comment if comments are enabled,
     * share if the hasInvi property parses as true, like if rating is enabled; the list may end up
     * empty.
     */
    @SuppressLint("InflateParams")
    public void CreatePopMenu() {
        View mMenuView = LayoutInflater.from(this).inflate(R.layout.pop_right_aphla, null);
        final RecyclerView listView = (RecyclerView) mMenuView.findViewById(R.id.listview);

        mPopMenu = new PopupWindow(mMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopMenu.setOutsideTouchable(true);
        mPopMenu.setFocusable(true);
        mPopMenu.setBackgroundDrawable(new ColorDrawable(0x00000000));

        List<PopAdapterRight.PopItem> itemList = new ArrayList<PopAdapterRight.PopItem>();
        if (mComment.GetEnablecomment()) {
            PopAdapterRight.PopItem pi = new PopAdapterRight.PopItem();
            pi.titleId = R.string.coursecomment;
            pi.iconId = R.drawable.pop_ic_comment_video_left;
            itemList.add(pi);
        }

        PopAdapterRight.PopItem pi = new PopAdapterRight.PopItem();
        boolean canShare = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));
        if (canShare) {
            pi = new PopAdapterRight.PopItem();
            pi.titleId = R.string.share;
            pi.iconId = R.drawable.pop_ic_share_video_left_fg;
            itemList.add(pi);
        }

        if (mComment.GetEnablerating()) {
            pi = new PopAdapterRight.PopItem();
            pi.iconId = R.drawable.pop_ic_like_video_left;
            // An item that is already rated starts in the selected state with the like_have label.
            if (mComment.GetIsRated()) {
                pi.isSelected = true;
                pi.titleId = R.string.like_have;
            } else {
                pi.isSelected = false;
                pi.titleId = R.string.like;
            }
            itemList.add(pi);
        }

        mPopAdapter = new PopAdapterRightAphla(this, itemList, listView, new XRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Dispatches on the title resource, because titleId names the action and changes
                // from like to like_have once tapped.
                PopAdapterRight.PopItem pi = (PopAdapterRight.PopItem) ((PopAdapterRightAphla) listView.getAdapter()).getItem(position);
                switch (pi.titleId) {
                    case R.string.favoritehave:
                    case R.string.like_have:
                    case R.string.like:
                        // The entry is marked as liked before the rated check; for an item already
                        // rated, a toast appears and the return skips the adapter refresh and the
                        // dismissal, so the menu stays open.
                        pi.isSelected = true;
                        pi.titleId = R.string.like_have;
                        if (mComment.GetIsRated()) {
                            Toast.makeText(CMVideoUI.this, getString(R.string.duplicaterating), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The result comes back through OnRating, which marks the item rated only
                        // when the result is 0.
                        mComment.RatingCourseinfo();
                        break;
                    case R.string.coursecomment:
                        CMGlobal gl = CMGlobal.getInstance();
                        CMCommentFragment fragment = null;
                        // Courseware items open comments keyed by their set ID and their own ID;
                        // other items pass their own ID in the set position and an empty string as
                        // the second ID.
                        if (gl.mPlayUIData.item instanceof TCoursewareItem) {
                            TCoursewareItem item = (TCoursewareItem) gl.mPlayUIData.item;
                            fragment = CMCommentFragment.newInstance(item.GetTitle(), item.GetSetID(),
                                    item.GetFlag(), item.GetID(), item.GetEnablecomment());
                        } else {
                            fragment = CMCommentFragment.newInstance(gl.mPlayUIData.item.GetTitle(),
                                    gl.mPlayUIData.item.GetID(), gl.mPlayUIData.item.GetFlag(), "", gl.mPlayUIData.item.GetEnablecomment());
                        }
                        PushFragmentTo(fragment, null, 0);
                        break;
                    case R.string.share:
                        // The share fragment receives the item's model, flag, title, description,
                        // thumbnail and ID under fixed keys.
                        Bundle bundle = new Bundle();
                        bundle.putInt("selectmode", 4);
                        bundle.putInt("model", mComment.GetModel());
                        bundle.putString("flag", mComment.GetFlag());
                        bundle.putString("title", mComment.GetTitle());
                        bundle.putString("desc", mComment.GetDesc());
                        bundle.putString("image", mComment.GetThumbs());
                        bundle.putString("sid", mComment.GetID());

                        CMInteractiveFragment fr = CMInteractiveFragment.newInstance(1, bundle);

                        PushFragmentToDetails(fr);
                        break;
                }
                // Redraws the list so a changed like label shows before the menu closes.
                mPopAdapter.notifyDataSetChanged();
                mPopMenu.dismiss();
            }
        }
        );
        listView.setAdapter(mPopAdapter);
        mPopAdapter.notifyDataSetChanged();

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window flags are set before the content view is inflated.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ui_player);
        // Without a login, the activity hands off to the login screen and skips all player setup,
        // so mVideoView stays null; onPause, onStop and onDestroy check it for null.
        if (!CMGlobal.getInstance().mLoginUIData.mblogin) {
            CMGlobal.getInstance().BackToLogin(this);
        } else {
            setNavigationHide();
            // The extras bundle must be present and carry title, type and url; fromTrain reads as
            // false when absent.
            mTitle = getIntent().getExtras().getString("title");
            isFromTrain = getIntent().getExtras().getBoolean("fromTrain");

            initView();
            initValidTime();

            // Setting play type and url.
            String type = getIntent().getExtras().getString("type");
            String url = getIntent().getExtras().getString("url");
            String filename = getIntent().getExtras().getString("filename");
            if (type.equalsIgnoreCase("video/3mv")) {
            } else if (type.equalsIgnoreCase("audio/3ma")) {
            } else if (type.equalsIgnoreCase("audio/aac")) {
            } else {
            }

            CMGeneral general = new CMGeneral();
            // The URL is rewritten by CMGeneral before use; it is only played when no local copy
            // is chosen.
            url = general.FormatUrlBySID(url);

            // Setting play path.
            boolean isUseLocal = false;
            // Local playback needs a non-empty filename, a downloaded record for an item whose ID
            // is that filename, and a non-empty local path; if any check fails, the remote URL is
            // used.
            if (!TextUtils.isEmpty(filename)) {
                TCoursewareItem item = new TCoursewareItem();
                item.SetID(filename);
                item.Refresh();
                if (CMCourseDownload.GetInstance().IsDonwloaded(item)) {
                    String localFilePath = CMCourseDownload.GetInstance().GetLocalFilePath(filename);
                    if (localFilePath.length() > 0) {
                        mVideoView.setVideoPath(localFilePath);
                        isUseLocal = true;
                    }
                }
            }
            if (!isUseLocal) {
                mVideoView.setVideoPath(url);
            }
            // Playback is started at once; the loading guide stays up until onPrepared hides it.
            mVideoView.start();
            ShowGuideStart();

            isAfk = false;
        }
    }

    /**
     * AFK dialog handle.
     */
    private void startAfkRunnable() {
        // Ticks once a second while the dialog is open and is posted on the video view, so
        // onDestroy can remove it from there.
        finishRunnable = new Runnable() {
            @Override
            public void run() {
                // Ends the chain once the activity is finishing, so no dialog or button is touched
                // after it closes.
                if (isFinishing()) {
                    return;
                }
                // cdTime is set to 20 when the dialog opens and drops by one per tick, so the
                // label reads 19, then 18 and so on; after 20 ticks, about 20 seconds, isAfk is
                // set, which stops all further reports, and the activity finishes.
                cdTime--;
                if (cdTime == 0) {
                    isAfk = true;
                    learnedDialog.dismiss();
                    finish();
                } else {
                    Button btn = learnedDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    btn.setText(getString(R.string.coursewate_yes, cdTime));
                    btn.invalidate();
                    if (mVideoView != null) {
                        mVideoView.postDelayed(this, 1000);
                    }
                }
            }
        };
        showDialogRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Each prompt gets a fresh 20 second countdown.
                cdTime = 20;
                // Not cancelable, so only the button can stop the countdown.
                learnedDialog = DialogUtils.createAlertDialog(CMVideoUI.this)
                        .setMessage(getString(R.string.courseware_learned_30, 30 * currIndex))
                        .setPositiveButton(getString(R.string.coursewate_yes, cdTime), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming counts one more prompt, cancels the pending countdown
                                // tick and schedules the next prompt a full
                                // DialogUtils.SHOW_DIALOG_TIME seconds later.
                                currIndex++;
                                if (mVideoView != null) {
                                    mVideoView.removeCallbacks(finishRunnable);
                                    mVideoView.postDelayed(showDialogRunnable, DialogUtils.SHOW_DIALOG_TIME * 1000);
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
                if (mVideoView != null) {
                    mVideoView.postDelayed(finishRunnable, 1000);
                }
            }
        };

        if (mVideoView != null) {
            mVideoView.postDelayed(showDialogRunnable, DialogUtils.SHOW_DIALOG_TIME * 1000);
        }
    }

    @SuppressWarnings("deprecation")
    private void setNavigationHide() {
        // Immersive sticky mode hides the status and navigation bars, which return briefly on a
        // swipe and hide again; the layout flags keep the content laid out as if the bars were
        // absent.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    @Override
    public void onBackPressed() {
        // Read in onStop to tell a back exit apart from the activity merely going into the
        // background.
        mBackPressed = true;
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The player is released only when leaving through back or finishing. Other stops keep it,
        // so onResume can continue playback.
        if ((mBackPressed || isFinishing()) && mVideoView != null) {
            // Clears the shared play item so it no longer points at this lesson.
            CMGlobal.getInstance().mPlayUIData.item = null;
            mVideoView.stopPlayback();
            mVideoView.release(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resumes only playback that onPause paused itself; a video the user paused stays paused.
        if (mAutoPaused) {
            mAutoPaused = false;
            mVideoView.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mVideoView != null && mVideoView.isPlaying()) {
            mAutoPaused = true;
            mVideoView.pause();
        }
        // When finishing, the last partial minute is reported, then the timer is cancelled and
        // pending handler posts are dropped, so no queued periodic report runs after the final
        // one.
        if (isFinishing()) {
            report();
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {
        // The runnables exist only after onPrepared has run startAfkRunnable; removing them drops
        // a pending prompt or countdown tick.
        if (mVideoView != null && showDialogRunnable != null && finishRunnable != null) {
            mVideoView.removeCallbacks(showDialogRunnable);
            mVideoView.removeCallbacks(finishRunnable);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {

    }

    @Override
    public void OnUpdateDataFinish(int Result) {
    }

    /**
     * Result 0 means success here; marking the item rated makes later like taps show the duplicate
     * rating toast instead of rating again.
     */
    @Override
    public void OnRating(int nNewRating, int Result) {
        if (Result == 0) {
            Toast.makeText(this, getString(R.string.ratingsuccess), Toast.LENGTH_SHORT).show();
            mComment.SetIsRated(true);
        }
    }

    private IMediaPlayer.OnInfoListener mInfoListener =
            new IMediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(IMediaPlayer mp, int arg1, int arg2) {
                    // Info code 4 restarts the study clock; code 5 stops it and stores the current
                    // position on courseware items so a later play can seek there. Always returns
                    // false.
                    switch (arg1) {
                        case 4:
                            resumeValid();
                            break;
                        case 5:
                            pauseValid();
                            if (mComment != null && mComment instanceof TCoursewareItem) {
                                // Save the playback position.
                                int duration = mVideoView.getCurrentPosition();
                                // Only a position strictly between 0 and the duration is saved;
                                // otherwise the stored value keeps its last in-range position.
                                if (duration < mVideoView.getDuration()
                                        && duration > 0) {
                                    ((TCoursewareItem) mComment).SetValidTime(duration);
                                    ((TCoursewareItem) mComment).Update();
                                }
                            }
                            break;
                    }
                    return false;
                }
            };

    IMediaPlayer.OnPreparedListener mPreparedListener =
            new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    // Preparation ends the loading state: the guide is hidden and study time
                    // starts counting.
                    HideGuide();
                    resumeValid();

                    TimerTask task = new TimerTask() {
                        public void run() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    report();
                                }
                            });
                        }
                    };
                    timer = new Timer();
                    // The first report comes after 60000 ms and then every 60000 ms; the TimerTask
                    // runs on the Timer's own thread, which is why it posts report() to mHandler.
                    timer.schedule(task, REPORT_TIMING, REPORT_TIMING);
                    startAfkRunnable();
                    mController.setGestureListener(CMVideoUI.this);
                    if (mVideoView != null) {
                        mVideoView.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                // Any touch toggles the controller, and returning false leaves the
                                // touch for the view to process as well.
                                mController.toggleContollerView();
                                return false;
                            }
                        });
                    }

                    if (mComment != null && mComment instanceof TCoursewareItem) {
                        mComment.Refresh();
                        // The stored position is read after Refresh; when it is not 0, the seek is
                        // posted on the controller one second later. A value of 0, written on
                        // completion, means play from the start.
                        final int pos = ((TCoursewareItem) mComment).GetValidTime();
                        if (pos != 0) {
                            mController.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mVideoView.seekTo(pos);
                                }
                            }, 1000);
                        }
                    }
                }
            };

    private IMediaPlayer.OnCompletionListener mCompletionListener =
            new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer mp) {
                    // Shows the end panel, stops the study clock and resets the saved position to
                    // 0 so the next open starts at the beginning.
                    ShowGuideEnd();
                    pauseValid();
                    if (mComment != null && mComment instanceof TCoursewareItem) {
                        ((TCoursewareItem) mComment).SetValidTime(0);
                        ((TCoursewareItem) mComment).Update();
                    }
                }
            };

    private IMediaPlayer.OnErrorListener mErrorListener =
            new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
                    // The guide panel stays visible with the failure text; returning true reports
                    // the error as handled.
                    ChangeGuideText(getString(R.string.playerfailed));
                    return true;
                }
            };

    private View.OnClickListener mOrientationListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggles only between landscape and portrait; any other requested orientation is left
            // as it is.
            mController.hide();
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    };

    /**
     * Report the effective study time.
     */
    private void report() {
        // After the presence countdown expires, nothing more is reported, so time after the
        // learner was judged absent is never sent.
        if (isAfk) {
            return;
        }

        if (mComment == null) {
            return;
        }

        if (mComment != null && mComment instanceof TCoursewareItem) {
            // Closes the open interval so validTime includes it. Example: 59800 ms becomes 59
            // seconds, and the leftover 800 ms is lost when validTime is reset below.
            pauseValid();

            // Transform to second.
            int seconds = validTime / 1000;

            // Check data legal.
            if (mVideoView.getDuration() == 0) {
                // With a duration of 0, nothing is sent and validTime is kept for the next call.
                return;
            }

            // Counting restarts from zero after each report, and resumes at once if the video is
            // still playing so the next minute is counted.
            initValidTime();
            if (mVideoView.isPlaying()) {
                resumeValid();
            }

            TReportCoursewareItem item = new TReportCoursewareItem();
            item.SetID(mComment.GetID());
            item.SetType("courseware");
            item.SetCourseID(((TCoursewareItem) mComment).GetSetID());
            item.SetTime(seconds);

            // Give the player view progress as reporting condition.
            if (mVideoView.getDuration() > 0) {
                int currentPosition = mVideoView.getCurrentPosition();
                int duration = mVideoView.getDuration();
                // Integer percent: a position of 30000 ms in a 120000 ms video gives 30000 * 100 /
                // 120000 = 25.
                int progress = currentPosition * 100 / duration;
                item.SetProgress(progress);
            }
            CMReportData.GetInstance().Report(item);

        }
    }

    private void initValidTime() {
        validTime = 0;
    }

    private void resumeValid() {
        // Opens a counted interval at the current wall clock time.
        mStartTime = System.currentTimeMillis();
    }

    private void pauseValid() {
        // When mStartTime is 0 the clock is already stopped, so a second call adds nothing.
        // Example: resumed at 1000 ms and paused at 4000 ms adds 3000 ms.
        if (mStartTime != 0) {
            validTime += System.currentTimeMillis() - mStartTime;
        }
        mStartTime = 0;
    }

}
