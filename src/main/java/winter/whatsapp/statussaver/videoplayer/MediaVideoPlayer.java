/*
 * Shows a video in a touch-driven player overlay: the video view sits in a holder, with a
 * controller bar, lock and play buttons, an info panel, a loading spinner and a one-time gesture
 * wizard on top. Touches on the holder go to a gesture detector. A single tap toggles the overlay,
 * a sideways drag seeks, and a vertical drag on the right or left third changes volume or
 * brightness, each measured from values saved on the down event. One Handler drives all timing: a
 * one-second progress refresh, a five-second overlay hide, and three-second fades for the info
 * panel and the wizard. Callers set the activity and listener, then call loadVideo, which stores
 * the path, updates the wizard flag and starts playback at zero.
 */
package winter.whatsapp.statussaver.videoplayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.view.GestureDetectorCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import winter.videoplayer.media.PolarisVideoView;
import winter.videoplayer.player.PlayerEngine;
import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.ui.DialogUtils;
import winter.whatsapp.statussaver.utils.AppPrefs;
import winter.whatsapp.statussaver.utils.CommonUtils;
import winter.whatsapp.statussaver.utils.FileCopier;

public class MediaVideoPlayer extends FrameLayout {

    private FrameLayout videoHolder;
    private PolarisVideoView videoView;
    private ImageView lockButton;
    private ImageView playButton;
    private MediaInfoDialog infoDialog;
    private ImageView wizardView;
    private MediaControllerBar controllerBar;
    private ProgressBar loadingPanel;

    /**
     * Receives the controller bar's switch action as a back request; it may stay null, and then
     * that action does nothing.
     */
    private MediaPlayerListener playerListener;
    /**
     * Preference store holding the wizard count, the last wizard time and the need-wizard flag
     * that checkPromptTiming and startPlayback read and write.
     */
    AppPrefs settings = AppPrefs.INSTANCE;
    /**
     * While true, each progress message posts the next one a second later; clearing it and
     * removing pending messages ends the loop.
     */
    private boolean progressTimerRunning = false;
    private boolean overlayTimerRunning = false;
    private boolean autoHideControllers = true;
    /**
     * Set by hideUi and cleared by showUi; toggleUi picks its direction from it, and the progress
     * refresh skips view updates while it is set.
     */
    private boolean uiHidden = false;
    /**
     * When set, volume, brightness and seek gestures return early, and showUi shows only the lock
     * button.
     */
    private boolean locked = false;
    /**
     * The requested play state: set before start in startPlayback and cleared on pause or
     * completion, not read back from the video view.
     */
    private boolean playing = false;
    /**
     * Stays false until the first prepared callback; until then startPlayback shows the loading
     * panel.
     */
    private boolean hasStarted = false;
    private Activity activity;

    private int videoSourceId = -1;
    private String videoPath;

    /**
     * Display size in pixels, cached by readScreenSize at construction; swipe zones and swipe
     * scaling divide by these values.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Snapshots taken on each down event, so every scroll step computes an absolute level from the
     * start value plus the total offset instead of adding up small deltas.
     */
    private int startVolume;
    private float startBrightness;
    private int startPosition;

    /**
     * Chosen once per gesture after the drag passes the threshold, and reset to None on release.
     */
    private SwipeOperation swipeOperation = SwipeOperation.None;
    /**
     * A copy taken from the MotionEvent pool on down, recycled and nulled in endSwipe.
     */
    private MotionEvent swipeStartEvent;
    private GestureDetectorCompat gestureDetector;


    public MediaVideoPlayer(Context context){
        super(context);
        initViews(context);
    }

    public MediaVideoPlayer(Context context, AttributeSet attrs){
        super(context, attrs);
        initViews(context);
    }

    public MediaVideoPlayer(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inflates the layout and wires every listener; all overlay views start invisible, so nothing
     * shows until startPlayback or showUi runs.
     */
    private void initViews(Context context){
        View.inflate(context, R.layout.mp_media_player, this);

        videoHolder = findViewById(R.id.mp_video_holder);
        videoView = findViewById(R.id.mp_video_view);
        lockButton = findViewById(R.id.mp_lock);
        playButton = findViewById(R.id.mp_play_button);
        infoDialog = findViewById(R.id.mp_info_dialog);
        wizardView = findViewById(R.id.mp_wizard);
        controllerBar = findViewById(R.id.mp_media_controller_bar);
        loadingPanel = findViewById(R.id.mp_loading_panel);

        lockButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        controllerBar.setMediaControlInterface(controllerListener);

        videoHolder.setOnTouchListener(touchListener);

        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        // With a double-tap listener, a single tap only toggles the overlay once the double-tap
        // timeout has passed, so a quick second tap is not taken as two toggles.
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleUi();
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });

        controllerBar.setVisibility(View.INVISIBLE);
        lockButton.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        infoDialog.setVisibility(View.INVISIBLE);
        wizardView.setVisibility(View.INVISIBLE);
        loadingPanel.setVisibility(View.INVISIBLE);

        // Runs last so the swipe math has screen dimensions before any touch arrives.
        readScreenSize();
    }

    private boolean hasVideoPath(){
        return !TextUtils.isEmpty(videoPath);
    }

    public boolean isPlaying(){
        return playing;
    }

    /**
     * Posts the first refresh at once; the handler keeps posting the next one while the flag stays
     * true.
     */
    private void startProgressTimer(){
        progressTimerRunning = true;
        messageHandler.sendEmptyMessage(MESSAGE_UPDATE_PROGRESS);
    }

    private void stopProgressTimer(){
        progressTimerRunning = false;
        messageHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
    }

    private void startOverlayTimer(){
        overlayTimerRunning = true;
        messageHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);
    }

    private void stopOverlayTimer(){
        overlayTimerRunning = false;
        messageHandler.removeMessages(MESSAGE_SHOW_PROGRESS);
    }

    /**
     * Removes any pending hide before posting, so each call restarts the five-second countdown and
     * at most one hide waits at a time.
     */
    public void scheduleUiHide(){
        messageHandler.removeMessages(MESSAGE_HIDE_PROGRESS);
        messageHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_PROGRESS, 5000);
    }

    public void cancelUiHide(){
        messageHandler.removeMessages(MESSAGE_HIDE_PROGRESS);
    }

    private void updatePlayButtonState(){
        controllerBar.setPlayState(isPlaying());
    }

    private boolean isLocalPath(String path){
        if (path == null) return false;
        return path.startsWith("/") ||
                (path.startsWith("file://") && !path.startsWith("file:///android_asset/") && !path.startsWith("file:///android_res/"));
    }

    private void updateSeekBar(){
        // Skipped while the user drags the bar, so the timed refresh does not move the thumb out
        // from under the finger.
        if (controllerBar.isTracking()) {
            return;
        }

        // position and duration
        int duration = videoView.getDuration();
        int currentPosition = videoView.getCurrentPosition();

        // bufferPercentage
        int bufferPercentage = videoView.getBufferPercentage();

        // compute seekBar value
        int seekBarValue = (duration > 0 ? currentPosition * 100 / duration : 0);
        // Local files pass zero as the buffer value; only other sources report the view's buffer
        // percentage.
        if (isLocalPath(videoPath)) {
            bufferPercentage = 0;
        }

        // update seekBar
        controllerBar.setProgressBar(seekBarValue, bufferPercentage);
    }

    private void updateTimeLabel(){
        int currentPosition = videoView.getCurrentPosition();
        int duration = videoView.getDuration();

        controllerBar.setPlayProgressTime(currentPosition, duration);
    }

    /**
     * Refreshes the play state, bar and times on every call, but animates only when the bar is not
     * yet visible.
     */
    private void showControllerBar(){
        updatePlayButtonState();
        updateSeekBar();
        updateTimeLabel();

        if (controllerBar.getVisibility() == View.VISIBLE) {
            return;
        }

        Animation enterAnim = AnimationUtils.loadAnimation(getContext(), R.anim.mp_anim_enter_from_bottom);

        enterAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Calls the View hook on this player rather than on the bar; the bar becomes
                // VISIBLE only when the enter animation ends.
                MediaVideoPlayer.super.onAnimationEnd();
                controllerBar.setVisibility(View.VISIBLE);
            }
        });

        controllerBar.clearAnimation();
        controllerBar.startAnimation(enterAnim);
    }

    /**
     * Returns early while the bar is still invisible, including while an enter animation is still
     * running, since visibility changes only at its end.
     */
    private void hideControllerBar(){
        if (controllerBar.getVisibility() != View.VISIBLE) {
            return;
        }

        Animation exitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.mp_anim_exit_from_bottom);

        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                MediaVideoPlayer.super.onAnimationEnd();
                controllerBar.setVisibility(View.INVISIBLE);
            }
        });

        controllerBar.clearAnimation();
        controllerBar.startAnimation(exitAnim);
    }

    private void hideLockButton(){
        lockButton.setVisibility(View.INVISIBLE);
    }

    private void updateLockButton(){
        if (locked) {
            lockButton.setImageResource(R.drawable.ic_lock_white_24dp);
        } else {
            lockButton.setImageResource(R.drawable.ic_lock_open_white_24dp);
        }
        lockButton.setVisibility(View.VISIBLE);
    }

    /**
     * The lock button always shows. When unlocked, the bar, the play button and the overlay timer
     * come back, and if the video is playing the progress loop restarts and the play button is
     * hidden again. The auto-hide is scheduled whether or not the player is locked.
     */
    private void showUi(){
        uiHidden = false;
        lockButton.setVisibility(View.VISIBLE);
        if (!locked) {
            showControllerBar();
            clearState();
            if (hasVideoPath()) {
                showPlayButton();
            }

            startOverlayTimer();
            if (isPlaying()) {
                startProgressTimer();
                hidePlayButton();
            }
        }

        if (autoHideControllers) {
            scheduleUiHide();
        }
    }

    /**
     * Stops both timers and cancels the pending hide; the play button is hidden only when a video
     * is playing, so a paused video keeps its play button.
     */
    private void hideUi(){
        hideControllerBar();
        hideLockButton();

        if (hasVideoPath() && isPlaying()) {
            hidePlayButton();
        }

        hideInfoDialog();
        uiHidden = true;
        stopProgressTimer();
        stopOverlayTimer();
        cancelUiHide();
    }

    private void showLoading(){
        hidePlayButton();
        hideInfoDialog();
        loadingPanel.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        loadingPanel.setVisibility(View.INVISIBLE);
    }

    private void scheduleInfoHideDelayed(){
        messageHandler.removeMessages(MESSAGE_FADE_OUT_INFO);
        messageHandler.sendEmptyMessageDelayed(MESSAGE_FADE_OUT_INFO, 3000);
    }

    /**
     * Does nothing while the loading panel is up; otherwise it hides the play button, which the
     * info fade-out message later restores.
     */
    private void showInfo(int resId, String text){
        if (loadingPanel.getVisibility() == View.VISIBLE) {
            return;
        }

        hidePlayButton();

        infoDialog.setVisibility(View.VISIBLE);
        infoDialog.setInfoType(resId);
        infoDialog.setInfoText(text);
    }

    private void hideInfoDialog(){
        infoDialog.setVisibility(View.INVISIBLE);
    }

    /**
     * Refuses while the info panel or loading panel is visible, or while playing, so by the icon
     * choice playing is false and the play arrow is used.
     */
    private void showPlayButton(){
        if (infoDialog.getVisibility() == View.VISIBLE || loadingPanel.getVisibility() == View.VISIBLE) {
            return;
        }
        if (isPlaying()) {
            return;
        }

        playButton.setImageResource(isPlaying() ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp);
        playButton.setVisibility(View.VISIBLE);
    }

    private void hidePlayButton(){
        playButton.setVisibility(View.INVISIBLE);
    }

    private void toggleUi() {
        if (uiHidden) {
            showUi();
        } else {
            hideUi();
        }
    }

    /**
     * Only seeking needs a final step, using the total horizontal distance from down to up; volume
     * and brightness were already applied during the scroll.
     */
    private void endSwipe(MotionEvent event) {
        if (swipeStartEvent != null) {
            float offset = event.getX() - swipeStartEvent.getX();
            if (swipeOperation == SwipeOperation.SeekProgress) {
                seekBy((int) offset, true);
            }
            swipeStartEvent.recycle();
            swipeStartEvent = null;
        }
        swipeOperation = SwipeOperation.None;
    }

    private int getScreenWidth() {
        return screenWidth;
    }

    private int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Brightness is read through the activity when one was given, otherwise through the view's
     * context.
     */
    private void recordSwipeStart(MotionEvent e) {
        startVolume = CommonUtils.getCurrentVolume(getContext());
        startBrightness = CommonUtils.getScreenBrightness(activity != null ? activity : getContext());
        startPosition = videoView.getCurrentPosition();
        swipeStartEvent = MotionEvent.obtain(e);
    }

    /**
     * Half the screen height spans the whole volume range. For example, with max 15 and height
     * 1920, an offset of 480 adds 480*15/960 = 7 to the start level; the result is clamped to
     * 0..max.
     */
    private int computeVolumeLevel(int offset) {
        int max = CommonUtils.getMaxVolume(getContext());
        int level = startVolume + (offset * max / (getScreenHeight() / 2));
        if (level < 0) level = 0;
        if (level > max) level = max;

        return level;
    }

    /**
     * Half the screen height spans the whole 0..1 range. For example, with height 1920, an offset
     * of -480 gives -0.5; from a start of 0.3 that is -0.2, which is raised to 0.004, a small
     * positive value rather than zero. Values over 1.0 are capped.
     */
    private float computeBrightnessLevel(int offset) {
        float change = (float) offset / (getScreenHeight() / 2);
        float level = startBrightness  + change;
        if (level <= 0f) level = 0.004f;
        if (level > 1.0f) level = 1.0f;

        return level;
    }

    /**
     * Two thirds of the screen width spans the whole duration. For example, with width 1080 (720
     * px) and duration 60000 ms, a 360 px drag adds 30000 ms; from 10000 the target is 40000. The
     * result is clamped to 0..duration.
     */
    private int computeSeekTarget(int offset) {
        int change = (int) ((float) offset / (getScreenWidth() * 2f / 3) * videoView.getDuration());
        int target = startPosition + change;
        if (target < 0) target = 0;
        if (target > videoView.getDuration()) target = videoView.getDuration();

        return target;
    }

    /**
     * Formats a millisecond count as elapsed minutes and seconds; UTC keeps the local zone offset
     * out, so 125000 ms prints as 02:05.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatTime(long time) {
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /**
     * The label is a percentage of the max; for example, level 7 of 15 shows 7*100/15 = 46%.
     */
    private void changeVolume(int offset) {
        if (locked) return;
        int volume = computeVolumeLevel(offset);
        CommonUtils.setVolume(getContext(), volume);
        showInfo(volume > 0 ? R.drawable.ic_volume_up_white_24dp : R.drawable.ic_volume_mute_white_24dp,
                Integer.toString(volume * 100 / CommonUtils.getMaxVolume(getContext())) + '%');
        scheduleInfoHideDelayed();
    }

    private void changeBrightness(int offset){
        if (locked) return;
        float brightness = computeBrightnessLevel(offset);
        CommonUtils.setScreenBrightness(activity != null ? activity : getContext(), brightness);
        showInfo(R.drawable.ic_brightness_high_white_24dp,
                Integer.toString( (int)(brightness * 100)) + '%');
        scheduleInfoHideDelayed();
    }

    /**
     * With seekTo false, as during a scroll, it only previews the target in the info panel; with
     * true, as on release, it performs the seek. A positive offset shows the forward icon, and
     * zero or less shows rewind.
     */
    private void seekBy(int level, boolean seekTo) {
        if (!hasVideoPath() || locked) return;

        int target = computeSeekTarget(level);
        if (seekTo) {
            videoView.seekTo(target);
            updateTimeLabel();
            updateSeekBar();
        }

        showInfo(level > 0 ? R.drawable.ic_fast_forward_white_24dp : R.drawable.ic_fast_rewind_white_24dp,
                formatTime(target));
        scheduleInfoHideDelayed();
    }

    /**
     * updateLockButton makes the lock button visible, but when locking, hideUi then hides it again
     * along with everything else; unlocking brings the overlay back. The info panel then shows the
     * new state for three seconds.
     */
    private void toggleLock() {
        locked = !locked;
        updateLockButton();
        if (locked) {
            hideUi();
        } else {
            showUi();
        }
        showInfo(locked ? R.drawable.ic_lock_white_24dp : R.drawable.ic_lock_open_white_24dp,
                getResources().getString(locked ? R.string.video_player_screen_locked
                        : R.string.video_player_screen_unlocked  ));
        scheduleInfoHideDelayed();
    }

    /**
     * A stored count of zero or more turns the wizard off. Only with a negative count is it turned
     * back on, and only if more than three days have passed since the last recorded gesture or
     * wizard time.
     */
    private void checkPromptTiming(){
        if (settings.getVideoWizardCount() >= 0) {
            settings.setVideoNeedWizard(false);
        } else {
            // check timing
            long lastPromptTime = settings.getVideoWizardTime();
            long timeGap = System.currentTimeMillis() - lastPromptTime;
            // 3*24*3600*1000L is 259,200,000 ms; the long suffix keeps the product from
            // overflowing int.
            if (timeGap > 3 * 24 * 3600 * 1000L)
                settings.setVideoNeedWizard(true);
        }
    }

    private static final int MESSAGE_UPDATE_PROGRESS = 10;
    private static final int MESSAGE_SHOW_PROGRESS = 11;
    private static final int MESSAGE_HIDE_PROGRESS = 12;
    private static final int MESSAGE_FADE_OUT_INFO = 13;
    private static final int MESSAGE_FADE_OUT_WIZARD = 14;

    /**
     * Bound to the looper of the thread that constructs the view. Every timed overlay change
     * passes through this callback, so removeMessages on a code cancels that pending change.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_UPDATE_PROGRESS:
                    if (!uiHidden) {
                        updateTimeLabel();
                        updateSeekBar();
                    }
                    if (progressTimerRunning) {
                        messageHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, 1000);
                    }
                    break;
                case MESSAGE_HIDE_PROGRESS:
                    hideUi();
                    break;
                case MESSAGE_FADE_OUT_INFO:
                    hideInfoDialog();
                    // After the info panel fades, the play button returns when the overlay is up,
                    // or when it is hidden but unlocked and paused; showPlayButton still refuses
                    // while playing.
                    if (!uiHidden || (!locked && !isPlaying())) {
                        showPlayButton();
                    }
                    break;
                // The wizard timeout ends the same way as tapping the wizard: hide it, show the
                // overlay and clear the need-wizard flag.
                case MESSAGE_FADE_OUT_WIZARD:
                    wizardView.setVisibility(View.GONE);
                    showUi();
                    settings.setVideoNeedWizard(false);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.mp_play_button:
                    if (isPlaying()) {
                        pausePlayback(true);
                    } else {
                        // -1 resumes from the current position without seeking.
                        startPlayback(-1);
                    }
                    break;
                case R.id.mp_lock:
                    toggleLock();
                    break;
            }
        }
    };

    private MediaControllerBar.MediaControlInterface controllerListener = new MediaControllerBar.MediaControlInterface() {
        @Override
        public void play() {
            if (hasVideoPath()) {
                startPlayback(-1);
            }
        }

        @Override
        public void pause() {
            if (hasVideoPath()) {
                pausePlayback(true);
            }
        }

        @Override
        public void seekTo(int progress, boolean complete) {
            // Maps the bar's 0..100 value to milliseconds; for example, progress 40 of 90000 ms
            // gives 36000. Comparing with the current position picks the forward or rewind icon.
            int target = (progress * videoView.getDuration() / 100);
            boolean moveForward = target > videoView.getCurrentPosition();
            // While the thumb is dragged only the preview is shown and the auto-hide is cancelled,
            // so the overlay stays up; on release the seek happens and the hide is rescheduled.
            if (complete) {
                videoView.seekTo(target);
                updateSeekBar();
                updateTimeLabel();
                if (autoHideControllers) {
                    scheduleUiHide();
                }
            } else {
                cancelUiHide();
            }
            showInfo(moveForward ? R.drawable.ic_fast_forward_white_24dp : R.drawable.ic_fast_rewind_white_24dp,
                    formatTime(target));
        }

        @Override
        public boolean isPlaying() {
            return MediaVideoPlayer.this.isPlaying();
        }

        @Override
        public void onSwitch() {
            if (playerListener != null) {
                playerListener.onBackRequested();
            }
        }
    };

    /**
     * Marks the first preparation, so later startPlayback calls skip the loading panel, then
     * restores the play button under the same rule the info fade-out uses.
     */
    private PlayerEngine.OnPreparedListener preparedListener = new PlayerEngine.OnPreparedListener() {
        @Override
        public void onPrepared(PlayerEngine mediaPlayer) {
            hasStarted = true;

            hideLoading();
            if (!uiHidden || (!locked && !isPlaying())) {
                showPlayButton();
            }
        }
    };

    private PlayerEngine.OnCompletionListener completionListener = new PlayerEngine.OnCompletionListener() {
        @Override
        public void onCompletion(PlayerEngine mediaPlayer) {
            // Clears the play state and stops the refresh before showUi, so showUi treats the
            // video as paused and shows the play button; the bar is then reset using the duration.
            playing = false;
            stopProgressTimer();
            cancelUiHide();
            showUi();
            controllerBar.resetProgress(videoView.getDuration());
        }
    };


    /**
     * ACTION_UP ends any swipe before the detector sees the event. Returning true keeps this view
     * receiving the rest of each touch stream.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event != null) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    endSwipe(event);
                }
                // Keeps the gallery's pager from taking a sideways drag that seeks a playing video;
                // on a paused or finished one the drag turns the page.
                v.getParent().requestDisallowInterceptTouchEvent(isPlaying());
            }

            // Every event, the up event included, is fed to the detector so taps and scrolls are
            // still recognised.
            gestureDetector.onTouchEvent(event);
            return true;
        }
    };

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Saves the starting volume, brightness, position and a copy of the event for every
            // gesture, even if it turns out to be a tap.
            recordSwipeStart(e);
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Offsets are totals measured from the down event e1, not the per-step distances
            // passed in.
            float offsetY = (e2.getY() - e1.getY());
            float offsetX = (e2.getX() - e1.getX());
            int startX = (int) e1.getX();

            // The operation is picked once, after movement passes 50 px along the dominant axis.
            // Vertical drags count only in the outer thirds; with width 1080, a start past 720
            // changes volume and a start before 360 changes brightness, while the middle third
            // does nothing. Each choice records the current time as the wizard time.
            if (swipeOperation == SwipeOperation.None) {
                if (Math.abs(offsetX) > Math.abs(offsetY)) {
                    if (Math.abs(offsetX) > 50) {
                        swipeOperation = SwipeOperation.SeekProgress;
                        settings.setVideoWizardTime(System.currentTimeMillis());
                    }
                } else if (Math.abs(offsetY) > 50) {
                     if (startX > getScreenWidth() * 2 / 3) {
                         swipeOperation = SwipeOperation.ChangeVolume;
                         settings.setVideoWizardTime(System.currentTimeMillis());
                     } else if (startX < getScreenWidth() / 3) {
                         swipeOperation = SwipeOperation.ChangeBrightness;
                         settings.setVideoWizardTime(System.currentTimeMillis());
                     }
                 }
            }

            switch (swipeOperation) {
                case ChangeVolume:
                    // Negated because screen y grows downward, so an upward drag raises the level.
                    changeVolume((int)-offsetY);
                    break;
                case ChangeBrightness:
                    changeBrightness((int)-offsetY);
                    break;
                case SeekProgress:
                    seekBy((int)offsetX, false);
                    break;
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    };


    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMediaPlayerInterface(MediaPlayerListener listener) {
        this.playerListener = listener;
    }

    /**
     * An empty or null path is ignored. checkPromptTiming runs before startPlayback, so the wizard
     * flag is current when startPlayback reads it.
     */
    public void loadVideo(String videoPath) {
        if (TextUtils.isEmpty(videoPath)) return;

        this.videoPath = videoPath;

        videoView.setOnPreparedListener(preparedListener);
        videoView.setVideoPath(videoPath);
        checkPromptTiming();
        startPlayback(0);
    }

    /**
     * Builds a view intent for the file with a FileProvider content URI, its MIME type and a read
     * grant, and shows a chooser; NEW_TASK lets it start from a context that is not an activity.
     */
    public void openWithExternalApp(String video){

        try {
            File file = new File(video);
            String title = getContext().getString(R.string.video_player_view_with);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.setDataAndType(
                    FileProvider.getUriForFile(activity, "hot.whatsapp.save.status.saverstatus.fileprovider", file),
                    FileCopier.getMimeType(file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(Intent.createChooser(intent, title));

        }catch (Exception s){

        }

    }

    /**
     * Offers to open the file with another app. show() is wrapped because showing a dialog whose
     * window token is gone throws, and that case is only logged.
     */
    private void showOpenError(){
        Context context = activity != null ? activity : getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder( context, R.style.AppCompatDialogStyle);
        builder.setMessage(R.string.video_player_open_error);
        builder.setPositiveButton(R.string.video_player_open_with_other, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                openWithExternalApp(videoPath);

            }
        });


        try {
            DialogUtils.fitDialogWidth(context,builder.show());
        } catch (Exception e) {
            Log.e("DialogHelp", "bad token");
        }

    }

    /**
     * A position of zero or more seeks first, and -1 resumes where the video is. The completion,
     * error and info listeners are attached again on every call.
     */
    public void startPlayback(int position) {

        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(new PlayerEngine.OnErrorListener() {
            @Override
            public boolean onError(PlayerEngine mediaPlayer, int what, int extra) {
                // Shows the error dialog and pauses with userAction false, so the overlay is not
                // brought up behind the dialog.
                showOpenError();
                pausePlayback(false);
                return true;
            }
        });
        videoView.setOnInfoListener(new PlayerEngine.OnInfoListener() {
            @Override
            public boolean onInfo(PlayerEngine mediaPlayer, int what, int extra) {
                switch (what) {
                    // The loading panel covers buffering; when buffering ends, the play button
                    // returns under the same rule as after preparation.
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        showLoading();
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        hideLoading();
                        if (!uiHidden || (!locked && !isPlaying())) {
                            showPlayButton();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        if (position >= 0) {
            videoView.seekTo(position);
        }

        playing = true;
        videoView.start();

        if (!hasStarted) {
            showLoading();
        }

        // When the wizard is due, it shows for three seconds or until tapped, and the count is
        // increased; either way showUi runs afterwards. Otherwise the overlay shows at once.
        if (settings.getVideoNeedWizard()) {
            wizardView.setVisibility(View.VISIBLE);
            settings.setVideoWizardTime(System.currentTimeMillis());
            settings.setVideoWizardCount(settings.getVideoWizardCount() + 1);

            messageHandler.sendEmptyMessageDelayed(MESSAGE_FADE_OUT_WIZARD, 3000);
            wizardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    messageHandler.removeMessages(MESSAGE_FADE_OUT_WIZARD);
                    wizardView.setVisibility(View.GONE);
                    showUi();
                    settings.setVideoNeedWizard(false);
                }
            });
        } else {
            showUi();
        }
    }

    /**
     * userAction false, as on the error path, skips showing the overlay; the play button still
     * appears unless the player is locked.
     */
    public void pausePlayback(boolean userAction) {
        playing = false;
        videoView.pause();

        controllerBar.setPlayState(isPlaying());
        cancelUiHide();

        stopProgressTimer();

        if (userAction) {
            showUi();
        }
        if (!locked) {
            showPlayButton();
        }
    }

    /**
     * Reads the default display size into the cached width and height that the swipe zones and
     * scaling use.
     */
    public void readScreenSize() {
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    public void setAutoHideControllers(boolean autoHideControllers) {
        this.autoHideControllers = autoHideControllers;
    }

    public boolean getAutoHideControllers() {
        return autoHideControllers;
    }

    /**
     * Current playback position in milliseconds, read straight from the video view.
     */
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    private void clearState(){
    }

    public void setVideoSource(int videoSourceId) {
        this.videoSourceId = videoSourceId;
    }

    /**
     * Callback for the owner; the controller bar's switch action is reported through
     * onBackRequested.
     */
    public interface MediaPlayerListener {
        void onBackRequested();
    }

    /**
     * None until a drag passes the 50 px threshold; the chosen value then holds until release.
     */
    enum SwipeOperation {
        None,
        ChangeVolume,
        ChangeBrightness,
        SeekProgress
    }

}
