/*
 * Declares a method-free engine type plus four callbacks, each handed the reporting engine; the
 * error and info callbacks also get two int codes and return a boolean.
 */
package winter.videoplayer.player;

/**
 * The playback engine behind PolarisVideoView, and the callbacks it reports through.
 */
public interface PlayerEngine {
    interface OnPreparedListener {
        void onPrepared(PlayerEngine engine);
    }

    interface OnCompletionListener {
        void onCompletion(PlayerEngine engine);
    }

    interface OnErrorListener {
        boolean onError(PlayerEngine engine, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(PlayerEngine engine, int what, int extra);
    }
}
