/*
 * Adapts Android's VideoView to PlayerEngine's callbacks. Each setter overloads the MediaPlayer
 * one and wraps the caller's listener in a MediaPlayer listener. That wrapper drops the
 * MediaPlayer argument and passes this view instead, so callers only ever receive the engine.
 */
package winter.videoplayer.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import winter.videoplayer.player.PlayerEngine;

/**
 * Plays a file through Android's VideoView and MediaPlayer, reporting as a PlayerEngine.
 */
public class PolarisVideoView extends VideoView implements PlayerEngine {
    public PolarisVideoView(Context context) {
        super(context);
    }

    public PolarisVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(mp -> listener.onPrepared(this));
    }

    public void setOnCompletionListener(final OnCompletionListener listener) {
        super.setOnCompletionListener(mp -> listener.onCompletion(this));
    }

    public void setOnErrorListener(final OnErrorListener listener) {
        // The what and extra codes reach the listener unchanged, and its boolean result goes
        // straight back to VideoView as the handled flag.
        super.setOnErrorListener((mp, what, extra) -> listener.onError(this, what, extra));
    }

    public void setOnInfoListener(final OnInfoListener listener) {
        super.setOnInfoListener((mp, what, extra) -> listener.onInfo(this, what, extra));
    }
}
