/*
 * Plays one audio courseware item in a MediaPlayer, with a seek bar, five-second skip buttons, a
 * volume popup and a spinning cover image, and lets the user comment on, rate or share the item.
 * The first play click sets the data source and calls prepareAsync. onPrepared then starts
 * playback, the one-second progress timer, the idle-check dialog chain and a one-minute report
 * timer. The mStartTime and validTime pair counts only the milliseconds of real playback between
 * resumeValid and pauseValid. report turns that count into seconds and a percent position and
 * sends them through CMReportData. onDestroyView takes all of this down in order while the player
 * is still valid.
 */
package com.soldenor.mlplayer;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldenor.mlplayer.business.CMReportData;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.business.TReportCoursewareItem;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.ui.VerticalSeekBar;
import com.soldenor.mlplayer.ui.recyclerview.XRecyclerView;
import com.soldenor.mlplayer.utils.DialogUtils;
import com.soldenor.mlplayer.utils.PopUtils;
import com.soldenor.zyhy.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements three listener interfaces: OnRequestFinish receives the result of sending a comment,
 * OnRating the result of a rating request, and onFragmentResult the comment count returned from
 * the comment screen.
 */
public class CMWareAudioFragment extends BaseFragment
        implements IMCommon.IMSimpleResultListener, IMCommon.IMRatingListener, BaseActivity.OnFragmentResultListener {

    final static private int COMMENT_MAX = 500; //添加评论的字数限制

    /**
     * Milliseconds that the backward and forward buttons jump; the toast text divides it by 1000,
     * so 5000 is shown as 5.
     */
    public final static int WARD_DURATION = 5000;

    private final static String ARGS_TITLE = "TITLE";
    private final static String ARGS_AUDIO_URL = "AUDIO_URL";
    private final static String ARGS_WARE_ID = "WARE_ID";
    /**
     * Read in updateView; when true the toolbar menu is cleared and the comment button is hidden.
     */
    private static final String ARGS_FROMTRAIN = "ARGS_FROMTRAIN";

    private PopUtils mPopMenu = null;

    public static CMWareAudioFragment newInstance(final String sId, final String sUrl, final String sTitle) {
        return newInstance(sId, sUrl, sTitle, false);
    }

    /**
     * The values go into the arguments Bundle so they survive fragment recreation; onCreate reads
     * them back.
     */
    public static CMWareAudioFragment newInstance(final String sId, final String sUrl, final String sTitle,
                                                  boolean isFromTrain) {
        Bundle args = new Bundle();
        args.putString(ARGS_WARE_ID, sId);
        args.putString(ARGS_AUDIO_URL, sUrl);
        args.putString(ARGS_TITLE, sTitle);
        args.putBoolean(ARGS_FROMTRAIN, isFromTrain);

        CMWareAudioFragment f = new CMWareAudioFragment();
        f.setArguments(args);
        return f;
    }

    private String               mId       = null;
    private String               mUrl      = null;
    private String               mTitle    = null;
    private TextView             textTitle = null;
    private TextView             textTime  = null;
    private SeekBar              seekBar   = null;
    private ImageButton          btnPlay   = null;
    private ImageButton          btnBackward = null;
    private ImageButton          btnFastward = null;
    private TextView             textToast   = null;
    private TextView             textTimeTotal = null;
    private Button                buttonMore = null;
    private ImageView            imageAudio = null;
    private ViewGroup            titleLayout = null;

    private ImageButton             btnVolume = null;
    private ViewGroup                layoutVolume = null;
    private VerticalSeekBar            seekVolume = null;

    private ViewHandler                toastHandler = null;
    private ViewHandler volumeHandler = null;
    private ProgressHandler            progressHandler = null;
    private AudioManager                audioManager = null;

    /**
     * Created in onCreateView and released in onDestroyView. isPrepared picks the play-click path:
     * false loads the source, true toggles pause and resume. onError sets it back to false so the
     * next click loads again.
     */
    private MediaPlayer          mediaPlayer = null;
    private boolean              isPrepared  = false;
    private TBrowserItem         mItem       = null;

    /**
     * Milliseconds of actual playback gathered by pauseValid since the last report; report clears
     * it after sending.
     */
    private int                  validTime   = 0;
    Timer timer = null;

    /**
     * 60 * 1000 = 60000 ms, so the first report comes one minute after preparation and then one
     * every minute.
     */
    private static final int REPORT_TIMING = 60*1000;
    private AlertDialog learnedDialog = null;
    /**
     * Set when the idle countdown runs out. report returns at once while it is true, so the report
     * in onDestroyView after the automatic finish is skipped too.
     */
    private boolean isAfk = false;

    /**
     * Seconds left in the idle countdown; reset to 20 each time the dialog is shown.
     */
    private int cdTime = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is expected to be the Bundle set by newInstance.
        mTitle = getArguments().getString(ARGS_TITLE);
        mUrl  = getArguments().getString(ARGS_AUDIO_URL);
        mId   = getArguments().getString(ARGS_WARE_ID);

        // The item comes from shared global UI data, not from the arguments, and may be null;
        // updateView and report both check it.
        mItem = CMGlobal.getInstance().mWmlUIData.item;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_ware_audio, container, false);

        textTitle = (TextView)view.findViewById(R.id.textTitle);
        textTime  = (TextView)view.findViewById(R.id.textTime);
        seekBar   = (SeekBar)view.findViewById(R.id.seek);
        btnPlay   = (ImageButton)view.findViewById(R.id.btnPlay);
        btnBackward = (ImageButton)view.findViewById(R.id.btnBackward);
        btnFastward = (ImageButton)view.findViewById(R.id.btnFastward);
        textToast   = (TextView)view.findViewById(R.id.textToast);
        textTimeTotal   = (TextView)view.findViewById(R.id.textTimeTotal);
        imageAudio   = (ImageView)view.findViewById(R.id.imageAudio);

        // The toast hides 1500 ms after a VIEW_SHOW message.
        toastHandler = new ViewHandler(textToast, 1500);

        buttonMore = (Button)view.findViewById(R.id.wmbutton);

        titleLayout = (ViewGroup) view.findViewById(R.id.top);

        btnVolume = (ImageButton)view.findViewById(R.id.btnVolume);
        layoutVolume = (ViewGroup)view.findViewById(R.id.layoutVolume);
        seekVolume = (VerticalSeekBar)view.findViewById(R.id.seekVolume);

        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);


        // Uses the default 3000 ms timeout, so the volume bar hides three seconds after the last
        // change.
        volumeHandler = new ViewHandler(layoutVolume);

        // The skip buttons and seek bar stay disabled until the source is prepared; btnPlay is not
        // touched here, so the first click can still start loading.
        setEnable(false);

        mediaPlayer = new MediaPlayer();
        // The handler holds only weak references, so it does not keep the views or the player
        // alive.
        progressHandler = new ProgressHandler(seekBar, textTime, mediaPlayer);
        // Runs after prepareAsync from the play click. The seek bar max is the duration in
        // milliseconds, so progress, getCurrentPosition and seekTo all use the same unit.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPrepared = true;
                setBufferUpdateListener();
                mediaPlayer.start();
                setEnable(true);

                requestAudioFocus();

                seekBar.setMax(mp.getDuration());
                seekBar.setProgress(mp.getCurrentPosition());
                textTimeTotal.setText(mSecondToMinute(mp.getDuration()));
                textTime.setText(mSecondToMinute(mp.getCurrentPosition()));
                btnPlay.setEnabled(true);

                // Starts counting valid play time and hides the loading toast, which was shown
                // with VIEW_SHOW_ALWAYS and so would not hide on its own.
                resumeValid();
                toastHandler.sendEmptyMessage(ViewHandler.VIEW_HIDE);


                startAfkRunnable();

                // A Timer runs its task on its own background thread, which is why report,
                // resumeValid and pauseValid are synchronized.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        report();
                    }
                };
                timer = new Timer();
                timer.schedule(task, REPORT_TIMING, REPORT_TIMING);
            }
        });

        // Stops progress ticks and the cover spin but keeps btnPlay enabled; isPrepared stays
        // true, so the next click takes the start branch and plays again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                removeBufferUpdateListener();
                btnPlay.setSelected(false);
                setEnable(false);
                btnPlay.setEnabled(true);

                // report uses the larger of this saved position and the live one, so a finished
                // track still reports its end position.
                currentPosition = mediaPlayer.getCurrentPosition();

                textTime.setText("");

                // Stops the valid-time count, so time after the end is not reported.
                pauseValid();

            }
        });

        // Re-enables the controls that the seek bar release and the skip buttons disabled while
        // the seek ran.
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                setEnable(true);
                btnPlay.setEnabled(true);

            }
        });

        // reset puts the player back to idle and isPrepared goes to false, so the next play click
        // calls setDataSource again. The report timer and idle runnables are stopped. Returning
        // false makes MediaPlayer also call the completion listener.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                toastShow(R.string.networkerr);
                mp.reset();
                isPrepared = false;
                if (timer != null) {
                    timer.cancel();
                }
                if (getView() != null && finishRunnable != null && showDialogRunnable != null) {
                    getView().removeCallbacks(finishRunnable);
                    getView().removeCallbacks(showDialogRunnable);
                }
                toastHandler.sendEmptyMessage(ViewHandler.VIEW_HIDE);
                return false;
            }
        });

        btnVolume.setOnClickListener(onClickListener);
        btnPlay.setOnClickListener(onClickListener);
        btnFastward.setOnClickListener(onClickListener);
        btnBackward.setOnClickListener(onClickListener);

        return view;
    }

    /**
     * Needs the activity for the audio service and the receiver, so this setup comes after the
     * view exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        textTitle.setText(mTitle);
        setLeftBack();
        updateView();

        initValidTime();

        registerHeadsetPlugReceiver();

        audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Hardware volume keys then control the music stream that the player and the volume bar
        // use.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        seekVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // Passes true because the seek bar listener, which would update the icon, is only attached
        // on the next line.
        updateVolumeSeek(true);
        seekVolume.setOnSeekBarChangeListener(volumeSeekBarChangeListener);

        isAfk = false;
    }

    /**
     * Both runnables are posted on the fragment's root view, so removeCallbacks on getView cancels
     * them.
     */
    Runnable finishRunnable = null;
    Runnable showDialogRunnable = null;
    /**
     * Multiplies 30 in the dialog text: 30 for the first dialog, 60 after one confirmation, and so
     * on.
     */
    int currIndex = 1;
    /**
     * After SHOW_DIALOG_TIME seconds a dialog the user cannot cancel asks whether they are still
     * listening. finishRunnable then ticks once a second. Confirming stops the ticks and schedules
     * the next dialog; if no one confirms, the fragment finishes.
     */
    private void startAfkRunnable() {
        finishRunnable = new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    // With cdTime at 20 the first tick after one second shows 19; the twentieth
                    // tick reaches 0 and ends the screen.
                    cdTime--;
                    if (cdTime == 0) {
                        isAfk = true;
                        learnedDialog.dismiss();
                        finish();
                    } else {
                        // Rewrites the positive button label so it shows the seconds left.
                        Button btn = learnedDialog.getButton(DialogInterface.BUTTON_POSITIVE);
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
                    cdTime = 20;
                    learnedDialog = DialogUtils.createAlertDialog(getActivity()).setMessage(getString(R.string.courseware_learned_30, currIndex * 30))
                    .setPositiveButton(getString(R.string.coursewate_yes, cdTime), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (getView() != null) {
                                // Stops the countdown first, so no pending tick can finish the
                                // screen after the user confirmed.
                                getView().removeCallbacks(finishRunnable);

                                getView().postDelayed(showDialogRunnable, DialogUtils.SHOW_DIALOG_TIME * 1000);
                                currIndex++;
                            }
                        }
                    }).setCancelable(false).show();

                    if (getView() != null) {
                        // The first countdown tick comes one second after the dialog appears.
                        getView().postDelayed(finishRunnable, 1000);
                    }
                }
            }
        };

        if (getView() != null) {
            getView().postDelayed(showDialogRunnable, DialogUtils.SHOW_DIALOG_TIME * 1000);
        }
    }

    /**
     * removeBufferUpdateListener runs before progressHandler is nulled, so the timer task stops
     * posting to it. report runs before release, while duration and position can still be read.
     * The runnables are removed before super, while getView still returns the root.
     */
    @Override
    public void onDestroyView() {
        removeBufferUpdateListener();

        mTimer = null;
        mTimerTask = null;
        progressHandler.removeMessages(0);
        progressHandler = null;
        toastHandler = null;
        volumeHandler = null;

        report();

        if (timer != null) {
            timer.cancel();
        }

        // Matches the registration done in onActivityCreated.
        getActivity().unregisterReceiver(headsetPlugReceiver);

        abandonAudioFocus();
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;

        if (getView() != null && finishRunnable != null && showDialogRunnable != null) {
            getView().removeCallbacks(finishRunnable);
            getView().removeCallbacks(showDialogRunnable);
        }

        super.onDestroyView();
    }

    /**
     * Holds the highest buffer percent seen; smaller values are ignored, so the buffered mark
     * never moves back.
     */
    int bufferPercent = 0;
    private void setBufferUpdateListener() {
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (percent >= bufferPercent)
                    bufferPercent = percent;

                // Example: duration 200000 ms at 40 percent gives a secondary progress of 80000.
                seekBar.setSecondaryProgress(mp.getDuration() * bufferPercent / 100);
            }
        });

        // removeBufferUpdateListener nulls both fields, so each resume builds a fresh task and
        // Timer, because a cancelled Timer or TimerTask cannot be scheduled again.
        if (mTimerTask == null) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                   progressHandler.sendEmptyMessage(0);
                }
            };
        }

        if (mTimer == null) {
            mTimer = new Timer(false);
        }

        // Ticks every second; the Timer thread only posts a message, and the handler updates the
        // views on the main thread.
        mTimer.schedule(mTimerTask, 1000, 1000);
    }

    /**
     * Called on pause, on completion and on destroy; it cancels both objects and then nulls them
     * for the next setBufferUpdateListener.
     */
    private void removeBufferUpdateListener() {
        if (mTimerTask != null)
            mTimerTask.cancel();
        if (mTimer != null)
            mTimer.cancel();

        mTimer = null;
        mTimerTask = null;

        mediaPlayer.setOnBufferingUpdateListener(null);
    }

    /**
     * Acts only when the user lets go, not on each progress change.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The progress is already in milliseconds, so it goes straight to seekTo; the controls
            // stay disabled until onSeekComplete.
            mediaPlayer.seekTo(seekBar.getProgress());
            setEnable(false);
            btnPlay.setEnabled(false);
        }
    };

    /**
     * Also drives the cover animation, so the image spins only while the controls are enabled.
     */
    private void setEnable(boolean enable) {
        btnBackward.setEnabled(enable);
        btnFastward.setEnabled(enable);
        seekBar.setEnabled(enable);
        textTime.setSelected(enable);

        if (enable)
            startRotationAnim();
        else
            stopRotationAnim();
    }

    ObjectAnimator animator = null;

    /**
     * Built once, lazily: one turn every 15000 ms, repeated forever at a constant speed. It
     * restarts from the saved play time so the angle carries on.
     */
    private void startRotationAnim() {
        if (animator == null) {
            animator = ObjectAnimator.ofFloat(imageAudio, "rotation", 0, 360);
            animator.setDuration(15000);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
        }

        animator.setCurrentPlayTime(currPlayTime);
        animator.start();
    }

    long currPlayTime = 0;
    /**
     * Saves the play time before cancelling, so the next start continues from the same angle.
     */
    private void stopRotationAnim() {
        if (animator != null) {
            currPlayTime = animator.getCurrentPlayTime();
            animator.cancel();
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url;
            int duration;

            switch (v.getId()) {
                case R.id.btnPlay:
                    // First click, or the first click after an error: the button shows as playing
                    // but stays disabled until onPrepared.
                    if (!isPrepared) {
                        try {
                            btnPlay.setSelected(true);
                            btnPlay.setEnabled(false);
                            setEnable(false);


                            // Remote URLs go through the CMMPlayer proxy; file URLs go straight to
                            // the player.
                            if (!mUrl.startsWith("file://")) {
                                url = CMMPlayer.getProxy(getActivity()).getProxyUrl(mUrl);
                            }
                            else {
                                url = mUrl;
                            }
                            mediaPlayer.setDataSource(url);
                            // Returns at once; onPrepared or onError later takes over from here.
                            mediaPlayer.prepareAsync();

                            showToast(0);

                        } catch (IOException e) {
                            e.printStackTrace();
                            mediaPlayer.reset();
                            btnPlay.setSelected(false);
                            btnPlay.setEnabled(true);
                            toastShow(R.string.networkerr);
                        }
                    } else {
                        if (mediaPlayer.isPlaying()) {
                            // The pause path gives up audio focus, stops the progress timer and
                            // the valid-time count; the else branch undoes each of these steps.
                            abandonAudioFocus();

                            removeBufferUpdateListener();
                            mediaPlayer.pause();
                            btnPlay.setSelected(false);
                            setEnable(false);

                            pauseValid();
                        } else {
                            requestAudioFocus();

                            setBufferUpdateListener();
                            mediaPlayer.start();
                            btnPlay.setSelected(true);
                            setEnable(true);

                            resumeValid();
                        }
                    }
                break;
                case R.id.btnBackward:
                    // Example: at 3000 ms going back gives -2000, which is clamped to 0.
                    duration = mediaPlayer.getCurrentPosition() - WARD_DURATION;
                    if (duration < 0)
                        duration = 0;
                    mediaPlayer.seekTo(duration);
                    setEnable(false);
                    btnPlay.setEnabled(false);
                    showToast(1);

                break;
                case R.id.btnFastward:
                    // Example: 2000 ms before the end going forward would pass the duration, so it
                    // is clamped to the duration.
                    duration = mediaPlayer.getCurrentPosition() + WARD_DURATION;
                    if (duration > mediaPlayer.getDuration())
                        duration = mediaPlayer.getDuration();
                    mediaPlayer.seekTo(duration);
                    setEnable(false);
                    btnPlay.setEnabled(false);
                    showToast(2);

                break;

                case R.id.btnVolume:
                    // Toggles the volume bar; a pending hide is removed first so it cannot fire
                    // after the bar is shown again.
                    if (layoutVolume.getVisibility() == View.VISIBLE) {
                        volumeHandler.removeMessages(ViewHandler.VIEW_HIDE);
                        volumeHandler.sendEmptyMessage(ViewHandler.VIEW_HIDE);
                    }
                    else {
                        volumeHandler.removeMessages(ViewHandler.VIEW_HIDE);
                        volumeHandler.sendEmptyMessage(ViewHandler.VIEW_SHOW);
                    }
                break;
            }
        }
    };

    /**
     * Mode 0 is the loading text and stays until it is hidden by code; mode 1 is the backward text
     * and any other mode the forward text, and both hide after 1500 ms.
     */
    private void showToast(int mode) {
        textToast.setVisibility(View.VISIBLE);
        String str;

        if (mode == 0) {
            str = getString(R.string.audio_toast_loading);
        }
        else if (mode == 1) {
            str = getString(R.string.audio_toast_backward, WARD_DURATION / 1000);
        }
        else
            str = getString(R.string.audio_toast_fastward, WARD_DURATION / 1000);

        textToast.setText(str);
        // Drops the hide queued by an earlier toast, so a quick second skip gets its full 1500 ms.
        toastHandler.removeMessages(ViewHandler.VIEW_HIDE);
        toastHandler.sendEmptyMessage(mode==0 ? ViewHandler.VIEW_SHOW_ALWAYS:ViewHandler.VIEW_SHOW);
    }

    /**
     * Shows or hides one view by message. It keeps the view through a weak reference so a queued
     * message does not hold the layout.
     */
    public static class ViewHandler extends Handler {
        public static final int VIEW_SHOW = 1;
        public static final int VIEW_HIDE = 2;
        public static final int VIEW_SHOW_ALWAYS = 3;

        private WeakReference<View> view = null;
        private int timeout = 3000;

        public ViewHandler(View v) {
            view = new WeakReference<View>(v);
        }

        public ViewHandler(View v, int timeout) {
            view = new WeakReference<View>(v);
            this.timeout = timeout;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VIEW_SHOW:
                    view.get().setVisibility(View.VISIBLE);
                    // Each VIEW_SHOW queues its own delayed hide, so callers remove pending hides
                    // first to restart the timeout.
                    sendEmptyMessageDelayed(VIEW_HIDE, timeout);
                break;
                case VIEW_HIDE:
                    view.get().setVisibility(View.INVISIBLE);
                break;
                case VIEW_SHOW_ALWAYS:
                    view.get().setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Takes milliseconds and returns minutes and seconds padded to two digits. Example: 125000
     * gives 125 s, which is "02:05"; 6000000 gives "100:00".
     */
    private static String mSecondToMinute(int ms) {
        int second = ms / 1000;
        int m =  second/ 60;
        int s =  second % 60;
        return (m<10 ? "0"+m : String.valueOf(m)) + ":" + (s<10 ? "0"+s : String.valueOf(s));
    }

    /**
     * The one-second progress timer, separate from the report timer.
     */
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    /**
     * Moves the seek bar and elapsed time only while the player is playing, so ticks during pause
     * or seek leave them as they are.
     */
    public static class ProgressHandler extends Handler {
        WeakReference<SeekBar> mSeekBar = null;
        WeakReference<TextView> mTextView = null;
        WeakReference<MediaPlayer> mPlayer = null;

        public ProgressHandler(SeekBar view, TextView textView, MediaPlayer player) {
            mSeekBar = new WeakReference<SeekBar>(view);
            mTextView = new WeakReference<TextView>(textView);
            mPlayer = new WeakReference<MediaPlayer>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mPlayer.get()!=null && mPlayer.get().isPlaying()) {
                int currPosition = mPlayer.get().getCurrentPosition();

                mSeekBar.get().setProgress(currPosition);

                mTextView.get().setText(mSecondToMinute(currPosition));
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Does nothing when there is no global item. Otherwise it builds the comment popup, registers
     * for item update results and sets up the menu and comment button by the item's flag.
     */
    private void updateView() {
        if (mItem != null) {

            popcomment();
            mItem.SetListener(new IMCommon.IMUpdateDataListener() {
                @Override
                public void OnUpdateDataProgress(int nPercent) {

                }

                @Override
                public void OnUpdateDataFinish(int Result) {
                    // The getView check skips callbacks that arrive after the view is gone.
                    if (getView() != null) {
                        cancelWait();
                        if (Result != 0) {
                            showCallbackMsg(Result);
                        } else {
                            if (mPopComment != null) {
                                mPopComment.dismiss();
                            }

                            mItem.Refresh();
                            mEditComment.setText("");
                            int count = mItem.GetCommentcount();
                            // The count button is shown only when there is at least one comment;
                            // otherwise it keeps its current visibility.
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

            if (getArguments().getBoolean(ARGS_FROMTRAIN, false)) {
                setMenu(0);
                buttonMore.setVisibility(View.GONE);
            }
            else if (!TextUtils.isEmpty(mItem.GetFlag())) {
                // Only items flagged course, in any letter case, get the more menu and the comment
                // count button.
                if (mItem.GetFlag().equalsIgnoreCase("course")) {
                    setMenu(R.menu.menu_more);
                    setMenuOnClick(new Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Zero means the offset has not been worked out yet. The x offset is
                            // the screen width minus the popup width and its right margin, and
                            // both values are kept after the first use.
                            if (xoff == 0)
                                xoff = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() - getResources().getDimensionPixelSize(R.dimen.pop_right_width) - getResources().getDimensionPixelSize(R.dimen.pop_right_margin_right);
                            if (yoff == 0)
                                yoff = getResources().getDimensionPixelSize(R.dimen.pop_right_margin_top);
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
                            // Request code 1 comes back in onFragmentResult with the number of
                            // comments added.
                            CMCommentFragment fragment = CMCommentFragment.newInstance(
                                    getArguments().getString("cTitle"),
                                    ((TCoursewareItem)mItem).GetSetID(),
                                    mItem.GetFlag(),
                                    mItem.GetID(),
                                    mItem.GetEnablecomment());
                            ((BaseActivity) getActivity()).startDialogFragmentForResult(fragment, 1, CMWareAudioFragment.this);
                        }
                    });
                    initPopMenu();
                }
            }
            // hide the comment button when comments are disabled
            if (!mItem.GetEnablecomment()) {
                buttonMore.setVisibility(View.GONE);
            }
        }
    }

    int xoff = 0, yoff = 0;

    /**
     * Builds the bottom popup for writing a comment, which the menu's comment item shows or
     * dismisses.
     */
    @SuppressLint("InflateParams")
    private void popcomment() {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.bot_ui_reply, null);
        mPopComment = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup must be focusable to take keyboard input; touching outside it dismisses it.
        mPopComment.setOutsideTouchable(true);
        mPopComment.setFocusable(true);
        mPopComment.setBackgroundDrawable(new ColorDrawable(0));
        mPopComment.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        mPopComment.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        rCommit = (LinearLayout) view.findViewById(R.id.commitrepaly);
        mEditComment = (EditText) rCommit.findViewById(R.id.edit);
        mEditComment.setHint(getString(R.string.addcomment));

        btnCommit = (Button) rCommit.findViewById(R.id.replaycomit);
        // The button stays disabled while the field is empty. Text of only spaces enables it, but
        // the click handler then rejects it after trimming.
        btnCommit.setEnabled(false);
        mEditComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    btnCommit.setEnabled(false);
                } else {
                    btnCommit.setEnabled(true);
                }
            }
        });

        btnCommit.setOnClickListener(mCommentListener);
    }
    private PopupWindow mPopComment = null;
    private LinearLayout rCommit = null;
    private EditText mEditComment = null;
    private Button btnCommit = null;

    /**
     * Checks the trimmed length: 0 shows the empty message and more than COMMENT_MAX the limit
     * message. Otherwise it sends the untrimmed text and shows the wait dialog only when
     * SendComment reports that a request started.
     */
    private View.OnClickListener mCommentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CMGlobal.HideIME(getActivity(), mEditComment);
            if (mEditComment.getText().toString().trim().length() == 0) {
                toastShow(R.string.content_isempty);
            } else if (mEditComment.getText().toString().trim().length() > COMMENT_MAX) {
                toastShow(getString(R.string.content_over, COMMENT_MAX));
            } else {
                if (mItem.SendComment(mEditComment.getText().toString(), false)) {
                    startWait(getString(R.string.committing), new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the wait dialog cancels the item's pending request.
                            mItem.Cancel();
                        }
                    });
                }
            }
        }
    };

    /**
     * Result of SendComment. On success the comment count goes up by one locally and the change is
     * pushed to the item and the browser list.
     */
    @Override
    public void OnRequestFinish(int Result) {
        if (getView() != null) {
            cancelWait();
            if (mPopComment != null) {
                mPopComment.dismiss();
            }

            if (Result != 0) {
                showCallbackMsg(Result);
            } else {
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
    }

    private RecyclerView mPopListView = null;
    private RecyclerView.Adapter mPopAdapter = null;

    /**
     * Zero is success and marks the item rated. -14 is shown with the duplicate-rating message,
     * and any other value as a network error.
     */
    @Override
    public void OnRating(int nNewRating, int Result) {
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

            // Rebuilds the menu so the like entry reflects the new rated state.
            initPopMenu();
        }
    }

    /**
     * Creates the popup and its list only once, but rebuilds the item list and adapter on each
     * call. Items appear in this order only when enabled: comment, share, like.
     */
    @SuppressLint("InflateParams")
    private void initPopMenu() {
        if (mPopMenu == null) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.pop_right, null);
            mPopListView = (RecyclerView) v.findViewById(R.id.listview);
            mPopMenu = new PopUtils(getActivity(), v, null);
        }

        List<PopAdapterRight.PopItem> list = new ArrayList<>();

        if (mItem.GetEnablecomment()) {
            PopAdapterRight.PopItem popComment = new PopAdapterRight.PopItem();
            popComment.titleId = R.string.coursecomment;
            popComment.iconId = R.drawable.pop_ic_comment_left;
            list.add(popComment);
        }

        // parseBoolean gives true only for the text "true" in any case; null or any other value
        // hides the share entry.
        boolean canShare = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));

        if (canShare) {
            PopAdapterRight.PopItem item = new PopAdapterRight.PopItem();
            item.titleId = R.string.share;
            item.iconId  = R.drawable.pop_ic_share_left_fg;
            list.add(item);
        }

        if (mItem.GetEnablerating()) {
            PopAdapterRight.PopItem item = new PopAdapterRight.PopItem();
            item.titleId = R.string.like;
            item.iconId  = R.drawable.pop_ic_like_left;
            if (mItem.GetIsRated()) {
                item.isSelected = true;
            } else {
                item.isSelected = false;
            }
            list.add(item);
        }

        mPopAdapter = new PopAdapterRight(getActivity(), list, mPopListView, new XRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Looks the item up by its title resource, because positions change with the
                // entries that are enabled.
                PopAdapterRight.PopItem popItem = (PopAdapterRight.PopItem) ((PopAdapterRight) mPopListView.getAdapter()).getItem(position);

                switch (popItem.titleId) {
                    case R.string.coursecomment:{
                        CMGlobal.getInstance().HideIME(getActivity(), mEditComment);
                        if (mPopComment.isShowing()) {
                            mPopComment.dismiss();
                        } else {
                            mPopComment.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
                        }
                        break;
                    }
                    case R.string.like: {
                        // The like entry shows as selected at once; the rating result later
                        // rebuilds the list from GetIsRated.
                        popItem.isSelected = true;

                        if (mItem.GetIsRated()) {
                            toastShow(R.string.duplicaterating);
                        } else {
                            mItem.RatingCourseinfo();
                        }
                        break;
                    }
                    case R.string.share: {
                        // Passes the item's details to the interactive share screen with select
                        // mode 4.
                        Bundle bundle = new Bundle();
                        bundle.putInt("selectmode", 4);
                        bundle.putInt("model", mItem.GetModel());
                        bundle.putString("flag", mItem.GetFlag());
                        bundle.putString("title", mItem.GetTitle());
                        bundle.putString("desc", mItem.GetDesc());
                        bundle.putString("image", mItem.GetThumbs());
                        bundle.putString("sid", mItem.GetID());

                        CMInteractiveFragment interactive = CMInteractiveFragment.newInstance(1, bundle);
                        ((BaseActivity) getActivity()).PushFragmentToDetails(interactive);
                        break;
                    }
                }

                // Every item choice redraws the list and closes the menu.
                mPopAdapter.notifyDataSetChanged();
                mPopMenu.dismiss();

            }
        });
        mPopListView.setAdapter(mPopAdapter);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        // Only the comment screen's result, request code 1, is handled. The returned count is
        // added to the current one, for example 3 plus 2 gives 5.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data!=null) {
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

    /**
     * Zero means valid time is not being counted right now.
     */
    private long mStartTime = 0;
    /**
     * Set on completion and used by report as a lower limit for the position.
     */
    private int currentPosition = 0;

    private void initValidTime() {
        validTime = 0;
    }

    private synchronized void resumeValid() {
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Adds the time since resumeValid, for example a start at T and a pause at T+45000 add 45000
     * ms. The zero check and reset mean a second call adds nothing.
     */
    private synchronized void pauseValid() {
        if (mStartTime != 0)
            validTime += System.currentTimeMillis() - mStartTime;
        mStartTime = 0;
    }

    /**
     * Called from the report timer thread and from onDestroyView. It sends a report only when the
     * duration is known and at least one whole second was played; otherwise validTime keeps
     * growing until the next call.
     */
    private synchronized void report() {
        if (isAfk) return;

        if (mItem != null && mItem instanceof TCoursewareItem) {
            pauseValid();

            // Whole seconds only; initValidTime below drops the remainder, for example 61500 ms
            // reports 61 s.
            int past = validTime / 1000;
            int progress = 0;

            if (mediaPlayer.getDuration() != 0 && past > 0) {
                Log.i("11111111", "the duration:"+mediaPlayer.getDuration());
                // Percent of the track reached, for example 90000 of 180000 ms gives 50.
                progress = (mediaPlayer.getCurrentPosition() < currentPosition ? currentPosition : mediaPlayer.getCurrentPosition()) * 100 / mediaPlayer.getDuration();

                initValidTime();

                // pauseValid above stopped the count, so it is restarted if playback goes on and
                // the next period is counted.
                if (mediaPlayer.isPlaying())
                    resumeValid();

                TReportCoursewareItem item = new TReportCoursewareItem();
                item.SetID(mItem.GetID());
                item.SetType("courseware");
                item.SetCourseID(((TCoursewareItem)mItem).GetSetID());
                item.SetTime(past);
                item.SetProgress(progress);

                CMReportData.GetInstance().Report(item);

            }
        }
    }

    /**
     * Headphones being unplugged pause playback by clicking the play button, which reuses the full
     * pause path. A volume change from outside syncs the bar and shows it briefly.
     */
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equalsIgnoreCase(action)) {
                if (getView() != null && mediaPlayer != null && mediaPlayer.isPlaying()) {
                    btnPlay.performClick();
                }
            } else if (action.equalsIgnoreCase("android.media.VOLUME_CHANGED_ACTION")) {
                // Passes false because setProgress fires the seek bar listener, which updates the
                // icon itself.
                updateVolumeSeek(false);

                volumeHandler.removeMessages(ViewHandler.VIEW_HIDE);
                volumeHandler.sendEmptyMessage(ViewHandler.VIEW_SHOW);
            }
        }
    };

    private void registerHeadsetPlugReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
        getActivity().registerReceiver(headsetPlugReceiver, intentFilter);
    }

    /**
     * Each progress change updates the icon and restarts the auto-hide. While the thumb is held
     * the bar stays visible, and the stream volume is set only on release.
     */
    private SeekBar.OnSeekBarChangeListener volumeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateVolumeImage(progress);

            volumeHandler.removeMessages(ViewHandler.VIEW_HIDE);
            volumeHandler.sendEmptyMessage(ViewHandler.VIEW_SHOW);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            volumeHandler.removeMessages(ViewHandler.VIEW_HIDE);
            volumeHandler.sendEmptyMessage(ViewHandler.VIEW_SHOW_ALWAYS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Flag 0 sets the music stream volume without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
        }
    };

    private void updateVolumeSeek(boolean updateImage) {
        int progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        seekVolume.setProgress(progress);
        seekVolume.onSizeChanged();
        if (updateImage)
            updateVolumeImage(progress);
    }

    /**
     * Picks the icon from the stream level. Example with a maximum of 15: 0 is muted, 1 to 6 is
     * small since 15 / 2 is 7, 7 to 14 is medium and 15 is big.
     */
    private void updateVolumeImage(int progress) {
        int draw = R.drawable.but_audio_volume_big;

        if (progress == 0)
            draw = R.drawable.but_audio_volume_close;
        else if (progress < seekVolume.getMax() / 2)
            draw = R.drawable.but_audio_volume_small;
        else if (progress < seekVolume.getMax())
            draw = R.drawable.but_audio_volume_medium;
        btnVolume.setImageResource(draw);
    }

    /**
     * Permanent or short focus loss pauses through the play button. Other focus changes are
     * ignored, and regaining focus does not resume.
     */
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS)
                && mediaPlayer != null && mediaPlayer.isPlaying()) {
                btnPlay.performClick();
            }
        }
    };

    /**
     * Asks for lasting focus on the music stream and returns whether the system granted it.
     */
    private boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(onAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonAudioFocus() {
        audioManager.abandonAudioFocus(onAudioFocusChangeListener);
    }
}
