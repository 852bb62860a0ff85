/*
 * A custom controller bar that inflates its own layout and sends taps on the play and switch
 * controls, plus seek-bar drags, to a MediaControlInterface supplied after construction. Until
 * that interface is set, taps and drags change nothing but the bar's own display. The owner pushes
 * state the other way through setProgressBar, setPlayProgressTime, setPlayState and resetProgress.
 * A drag sends a seek without playback for each moved position, then a final seek with playback on
 * release. isTracking reports whether a drag is currently in progress.
 */
package winter.whatsapp.statussaver.videoplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import winter.whatsapp.statussaver.R;

public class MediaControllerBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private ImageView playButton;
    private SeekBar progressBar;
    private TextView playTimeView;
    private TextView totalTimeView;
    private ImageView switchButton;
    private View playContainer;
    private View switchContainer;

    private MediaControlInterface controlInterface;
    /**
     * Last percent the user dragged to; -1 means there has been no drag movement since the last
     * release.
     */
    private int pendingProgress = -1;
    private boolean tracking = false;

    public MediaControllerBar(Context context) {
        super(context);
        initViews(context);
    }

    public MediaControllerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MediaControllerBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * The setters at the end must run after the lookups, because they dereference the views just
     * found; together they start the bar at zero progress, 00:00 times and the play icon.
     */
    private void initViews(Context context) {
        View.inflate(context, R.layout.mp_media_controller, this);

        playButton = findViewById(R.id.media_controller_play);
        progressBar = findViewById(R.id.media_controller_progress);
        playTimeView = findViewById(R.id.media_controller_play_time);
        totalTimeView = findViewById(R.id.media_controller_total_time);
        switchButton = findViewById(R.id.media_controller_switch);
        playContainer = findViewById(R.id.media_controller_play_container);
        switchContainer = findViewById(R.id.media_controller_switch_container);

        playButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        playContainer.setOnClickListener(this);
        switchContainer.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);

        setProgressBar(0, 0);
        setPlayProgressTime(0, 0);
        setPlayState(false);
    }

    public void setMediaControlInterface(MediaControlInterface controlInterface) {
        this.controlInterface = controlInterface;
    }

    /**
     * Both values are clamped to 0..100 before being applied, so -5 becomes 0 and 130 becomes 100;
     * the secondary progress shows the buffered part.
     */
    public void setProgressBar(int playPercent, int bufferPercent) {
        if(playPercent < 0) {
            playPercent = 0;
        }

        if(playPercent > 100) {
            playPercent = 100;
        }

        if(bufferPercent < 0) {
            bufferPercent = 0;
        }

        if(bufferPercent > 100) {
            bufferPercent = 100;
        }

        progressBar.setProgress(playPercent);
        progressBar.setSecondaryProgress(bufferPercent);
    }

    public void setPlayState(boolean playing) {
        playButton.setImageResource(playing ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp);
    }

    @SuppressLint("SimpleDateFormat")
    private String formatTime(long millSecond) {
        DateFormat dateFormat = new SimpleDateFormat("mm:ss");
        // Durations are formatted as an offset from the epoch, so the local zone must not shift them
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatTime = "00:00";

        if(millSecond > 0) {
            formatTime = dateFormat.format(new Date(millSecond));
        }

        return formatTime;
    }

    public void setPlayProgressTime(int play, int total) {
        playTimeView.setText(formatTime(play));
        totalTimeView.setText(formatTime(total));
    }

    /**
     * Keeps the total duration on screen while zeroing the progress bar and the played time, and
     * shows the play icon.
     */
    public void resetProgress(int total) {
        setProgressBar(0, 0);
        setPlayProgressTime(0, total);
        setPlayState(false);
    }

    @Override
    public void onClick(View v) {
        // Each icon and its surrounding container lead to the same action, so a tap on either
        // counts. The play icon is switched right away rather than waiting for a later
        // setPlayState call.
        switch (v.getId()) {
            case R.id.media_controller_play:
            case R.id.media_controller_play_container:
                if(controlInterface != null) {
                    if(controlInterface.isPlaying()) {
                        controlInterface.pause();
                        playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    } else {
                        controlInterface.play();
                        playButton.setImageResource(R.drawable.ic_pause_white_24dp);
                    }
                }
                break;

            case R.id.media_controller_switch:
            case R.id.media_controller_switch_container:
                if(controlInterface != null) {
                    controlInterface.onSwitch();
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // setProgress from code also fires this callback with fromUser false; ignoring those calls
        // keeps progress updates from being sent back as seeks. While dragging, seeks are sent
        // with play false.
        if(fromUser && controlInterface != null) {
            pendingProgress = progress;
            controlInterface.seekTo(progress, false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // A touch without any movement leaves pendingProgress at -1, so no seek is sent. Resetting
        // it afterwards stops a later release from repeating an old seek.
        if(pendingProgress != -1 && controlInterface != null) {
            controlInterface.seekTo(pendingProgress, true);
            pendingProgress = -1;
        }

        tracking = false;
    }

    public boolean isTracking() {
        return tracking;
    }

    /**
     * seekTo takes a percent, not a time; its flag says whether playback should start after the
     * seek.
     */
    public interface MediaControlInterface {
        void play();
        void seekTo(int percent, boolean play);
        void pause();
        boolean isPlaying();
        void onSwitch();
    }
}
