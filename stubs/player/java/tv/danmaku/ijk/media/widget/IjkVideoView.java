/*
 * Stand-in for ijkplayer's IjkVideoView (tv.danmaku.ijk.media.widget), which no registry serves:
 * Android's own VideoView, with ijkplayer's listener types bridged onto MediaPlayer's.
 */
package tv.danmaku.ijk.media.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkVideoView extends VideoView {

    public IjkVideoView(Context context) {
        super(context);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPreparedListener(final IMediaPlayer.OnPreparedListener l) {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Each callback wraps the MediaPlayer in a new AndroidPlayer, so the IMediaPlayer
                // passed differs between calls. ijkplayer's IjkVideoView passes its single player
                // object every time.
                l.onPrepared(new AndroidPlayer(mp));
            }
        });
    }

    public void setOnCompletionListener(final IMediaPlayer.OnCompletionListener l) {
        super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                l.onCompletion(new AndroidPlayer(mp));
            }
        });
    }

    public void setOnErrorListener(final IMediaPlayer.OnErrorListener l) {
        super.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return l.onError(new AndroidPlayer(mp), what, extra);
            }
        });
    }

    /** An IMediaPlayer over the MediaPlayer that VideoView hands its listeners. */
    static class AndroidPlayer implements IMediaPlayer {
        final MediaPlayer player;

        AndroidPlayer(MediaPlayer player) {
            this.player = player;
        }

        @Override
        public void setOnInfoListener(final OnInfoListener l) {
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return l.onInfo(AndroidPlayer.this, what, extra);
                }
            });
        }
    }
}
