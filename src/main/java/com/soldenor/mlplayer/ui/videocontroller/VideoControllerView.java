/*
 * Draws the player's controls inside whatever view it is anchored to, and drives a
 * MediaPlayerControl from them. show and hide switch both bars together. While the bars are shown,
 * mShowProgress re-posts itself each second to refresh the seek bar, the times and the play icon,
 * and mFadeOut, posted by show, ends the display. The seek bar and the play button call into the
 * player and restart the timeout. The gesture listener reads the window brightness and the stream
 * volume at each touch-down and writes new values as the finger moves. updateProgress does nothing
 * until setMediaPlayer has been called.
 */
package com.soldenor.mlplayer.ui.videocontroller;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldenor.zyhy.R;

import java.util.ArrayList;

import tv.danmaku.ijk.media.example.widget.media.IMediaController;

/**
 * The video player's controls, laid over the anchor view: a top bar (back, title, menu) and a
 * bottom bar (play/pause, position, seek bar, duration, orientation). The bars hide after a
 * timeout. Once setGestureListener is called, a tap shows or hides the bars, and a vertical drag
 * sets the window brightness on the left half and the music volume on the right half.
 */
public class VideoControllerView extends FrameLayout implements IMediaController {
	/**
	 * Milliseconds the bars stay up after a show or a control touch before mFadeOut hides them.
	 */
	private static final int DEFAULT_TIMEOUT = 3000;

	private MediaController.MediaPlayerControl mPlayer = null;
	private final View mTopBar;
	private final View mBottomBar;
	private final TextView mTitle;
	private final ImageButton mPause;
	private final ImageButton mRight;
	private final ImageButton mOrientation;
	private final SeekBar mProgress;
	private final TextView mCurrentTime;
	private final TextView mEndTime;
	/**
	 * True between show and hide; show starts the progress loop only when this changes from false
	 * to true, so repeated show calls just reset the timeout.
	 */
	private boolean mShowing = false;
	/**
	 * Set while the user holds the seek bar thumb, so updateProgress stops moving the thumb to the
	 * player's position.
	 */
	private boolean mDragging = false;
	/**
	 * The orientation the button last asked for; its click flips between landscape and portrait
	 * from this value, not from the activity's real orientation.
	 */
	private int mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	private View.OnClickListener mOrientationListener = null;
	/**
	 * Views shown through showOnce; hide makes each of them GONE and empties the list.
	 */
	private final ArrayList<View> mShowOnceViews = new ArrayList<View>();

	private final Runnable mFadeOut = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	/**
	 * Runs once per second only while mShowing is true, and hide removes it, so it stops posting
	 * once the bars are gone.
	 */
	private final Runnable mShowProgress = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			if (mShowing)
				postDelayed(this, 1000);
		}
	};

	public VideoControllerView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
		mTopBar = findViewById(R.id.topBar);
		mBottomBar = findViewById(R.id.bottomBar);
		mTitle = (TextView) findViewById(R.id.title);
		mPause = (ImageButton) findViewById(R.id.pause);
		mRight = (ImageButton) findViewById(R.id.right);
		mOrientation = (ImageButton) findViewById(R.id.orientation);
		mProgress = (SeekBar) findViewById(R.id.progress);
		mCurrentTime = (TextView) findViewById(R.id.timeCurrent);
		mEndTime = (TextView) findViewById(R.id.timeEnd);
		mTopBar.setVisibility(GONE);
		mBottomBar.setVisibility(GONE);

		mPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayer != null) {
					if (mPlayer.isPlaying())
						mPlayer.pause();
					else
						mPlayer.start();
				}
				// Restarts the hide timer, so the bars stay up for a full timeout after each tap.
				show(DEFAULT_TIMEOUT);
			}
		});
		mOrientation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only updates the icon and the stored request; applying it to the activity is
				// left to mOrientationListener.
				setOrientation(mRequestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				if (mOrientationListener != null)
					mOrientationListener.onClick(v);
			}
		});
		// Progress is kept in thousandths of the duration, so the bar's range does not depend on
		// the media length.
		mProgress.setMax(1000);
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && mPlayer != null) {
					// Scales the thumb back to milliseconds, with a long product so it cannot
					// overflow int: progress 250 on a 7,200,000 ms video gives 1,800,000 ms, shown
					// as 30:00.
					int position = (int) ((long) mPlayer.getDuration() * progress / 1000);
					mPlayer.seekTo(position);
					mCurrentTime.setText(DateUtils.formatElapsedTime(position / 1000));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				mDragging = true;
				// A timeout of 0 keeps the bars up for the whole drag; onStopTrackingTouch
				// restores the normal timeout.
				show(0);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mDragging = false;
				show(DEFAULT_TIMEOUT);
			}
		});
	}

	@Override
	public void setMediaPlayer(MediaController.MediaPlayerControl player) {
		mPlayer = player;
	}

	@Override
	public void setAnchorView(View view) {
		// Detaches from any earlier parent first, since a view can have only one parent; an anchor
		// that is not a ViewGroup leaves the controller unattached.
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
		if (view instanceof ViewGroup) {
			((ViewGroup) view).addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mPause.setEnabled(enabled);
		mProgress.setEnabled(enabled);
	}

	@Override
	public void show() {
		show(DEFAULT_TIMEOUT);
	}

	/** Shows the bars; they hide after timeout milliseconds, or stay with 0. */
	@Override
	public void show(int timeout) {
		if (!mShowing) {
			mShowing = true;
			mTopBar.setVisibility(VISIBLE);
			mBottomBar.setVisibility(VISIBLE);
			// Starts the refresh loop only on the hidden-to-shown change, so a single loop runs at
			// a time.
			post(mShowProgress);
		}
		// Any pending hide is cancelled so the newest timeout wins; with timeout 0 nothing is
		// re-posted and the bars stay until hide.
		removeCallbacks(mFadeOut);
		if (timeout > 0)
			postDelayed(mFadeOut, timeout);
	}

	/** Shows the bars together with a view that the next hide hides again. */
	@Override
	public void showOnce(View view) {
		mShowOnceViews.add(view);
		view.setVisibility(VISIBLE);
		show();
	}

	@Override
	public void hide() {
		mShowing = false;
		mTopBar.setVisibility(GONE);
		mBottomBar.setVisibility(GONE);
		removeCallbacks(mShowProgress);
		removeCallbacks(mFadeOut);
		for (View view : mShowOnceViews)
			view.setVisibility(GONE);
		mShowOnceViews.clear();
	}

	@Override
	public boolean isShowing() {
		return mShowing;
	}

	public void toggleContollerView() {
		if (mShowing)
			hide();
		else
			show();
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setOnBackClick(View.OnClickListener listener) {
		findViewById(R.id.back).setOnClickListener(listener);
	}

	public void setRightOnClick(View.OnClickListener listener) {
		mRight.setOnClickListener(listener);
	}

	public void setRightNavNone() {
		mRight.setVisibility(GONE);
	}

	public void setOnOrientationChanged(View.OnClickListener listener) {
		mOrientationListener = listener;
	}

	/** Shows the button that switches to the other orientation. */
	public void setOrientation(int requestedOrientation) {
		mRequestedOrientation = requestedOrientation;
		mOrientation.setImageResource(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				? R.drawable.ic_wml_port : R.drawable.ic_wml_land);
	}

	public void setGestureListener(final Activity activity) {
		final AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
			private float mStartBrightness;
			private int mStartVolume;

			@Override
			public boolean onDown(MotionEvent e) {
				// A negative screenBrightness means the window follows the system setting; 0.5 is
				// taken as the starting point then.
				float brightness = activity.getWindow().getAttributes().screenBrightness;
				mStartBrightness = brightness < 0 ? 0.5f : brightness;
				mStartVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				toggleContollerView();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Ignores drags that are more horizontal than vertical, and any drag before
				// layout, when a height of 0 would make the division below divide by zero.
				if (e1 == null || getHeight() == 0
						|| Math.abs(e2.getY() - e1.getY()) < Math.abs(e2.getX() - e1.getX()))
					return false;
				// A drag over the whole height changes the value by its full range.
				float delta = (e1.getY() - e2.getY()) / getHeight();
				if (e1.getX() < getWidth() / 2) {
					WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
					// Measured from the value at touch-down, not per event, and clamped to 0.01 to
					// 1: starting at 0.5, a drag up 30% of the height gives 0.8.
					lp.screenBrightness = Math.max(0.01f, Math.min(1f, mStartBrightness + delta));
					activity.getWindow().setAttributes(lp);
				} else {
					int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// With max 15, start 5 and a drag up half the height: 5 + round(7.5) = 13,
					// then clamped to 0..15.
					int volume = Math.max(0, Math.min(max, mStartVolume + Math.round(delta * max)));
					// Flags 0 sets the volume without showing the system volume panel.
					audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
				}
				return true;
			}
		});
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on the controller goes to the detector, and onDown returning true
				// lets it see the rest of the gesture.
				return detector.onTouchEvent(event);
			}
		});
	}

	private void updateProgress() {
		// Skipped while dragging, so the thumb follows the finger instead of jumping back to the
		// playing position.
		if (mPlayer == null || mDragging)
			return;
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		// A zero or negative duration leaves the bar where it is instead of dividing by zero.
		if (duration > 0)
			mProgress.setProgress((int) (1000L * position / duration));
		// The buffer percentage of 0 to 100, times 10, matches the bar's 0 to 1000 scale.
		mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
		mCurrentTime.setText(DateUtils.formatElapsedTime(position / 1000));
		// A negative duration is shown as zero.
		mEndTime.setText(DateUtils.formatElapsedTime(Math.max(duration, 0) / 1000));
		mPause.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause
				: android.R.drawable.ic_media_play);
	}
}
