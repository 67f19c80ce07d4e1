// Stand-in for ijkplayer's example IjkVideoView, which no registry serves. It hands the real
// playing on to android.widget.VideoView (android.media.MediaPlayer) and reports through the
// ijkplayer listener types the app implements; start and pause are reported as info codes 4
// and 5, the codes the app's player screen times the playback by.
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    /**
     * Listeners are handed this object, which has no playback methods; ijkplayer's view hands them
     * the media player that actually plays.
     */
    private final IMediaPlayer mPlayer = new IMediaPlayer() {
    };
    private final VideoView mVideo;
    private IMediaPlayer.OnInfoListener mOnInfoListener;

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVideo = new VideoView(context);
        addView(mVideo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMediaController(IMediaController controller) {
        // A null controller throws here, while ijkplayer's view accepts null after hiding its
        // earlier controller.
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
        controller.setEnabled(true);
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        mOnInfoListener = l;
    }

    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener l) {
        mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                l.onPrepared(mPlayer);
            }
        });
    }

    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener l) {
        mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                l.onCompletion(mPlayer);
            }
        });
    }

    public void setOnErrorListener(final IMediaPlayer.OnErrorListener l) {
        mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return l.onError(mPlayer, what, extra);
            }
        });
    }

    public void setVideoPath(String path) {
        mVideo.setVideoPath(path);
    }

    private void info(int what) {
        if (mOnInfoListener != null) {
            mOnInfoListener.onInfo(mPlayer, what, 0);
        }
    }

    @Override
    public void start() {
        mVideo.start();
        info(4);
    }

    @Override
    public void pause() {
        mVideo.pause();
        info(5);
    }

    @Override
    public int getDuration() {
        return mVideo.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mVideo.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mVideo.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mVideo.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mVideo.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return mVideo.canPause();
    }

    @Override
    public boolean canSeekBackward() {
        return mVideo.canSeekBackward();
    }

    @Override
    public boolean canSeekForward() {
        return mVideo.canSeekForward();
    }

    @Override
    public int getAudioSessionId() {
        return mVideo.getAudioSessionId();
    }

    public void stopPlayback() {
        mVideo.stopPlayback();
    }

    public void release(boolean clearTargetState) {
        // clearTargetState is ignored and playback is only stopped; ijkplayer's view releases its
        // player and resets its target state when the flag is true.
        mVideo.stopPlayback();
    }
}
