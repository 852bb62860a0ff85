/*
 * Checks MediaControllerBar's two display setters on a bar built from the application context.
 * setProgressBar clamps both primary and secondary progress into 0..100. setPlayProgressTime
 * writes the play and total times as mm:ss, and a negative time shows as 00:00. The default time
 * zone is moved to Asia/Kolkata for the test and restored in finally.
 */
package winter.whatsapp.statussaver.videoplayer;

import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import winter.whatsapp.statussaver.R;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MediaControllerBarTest {
    @Test
    public void clampsProgressAndFormatsTimesInUtc() {
        TimeZone zone = TimeZone.getDefault();
        // At +05:30, 125000 ms formatted in local time would read 32:05 instead of 02:05, so these
        // expectations catch any use of the local zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            MediaControllerBar bar = new MediaControllerBar(RuntimeEnvironment.getApplication());
            SeekBar seek = bar.findViewById(R.id.media_controller_progress);
            TextView play = bar.findViewById(R.id.media_controller_play_time);
            TextView total = bar.findViewById(R.id.media_controller_total_time);
            // 130 is clamped to 100 and -5 is clamped to 0; the second call swaps them to check
            // both bounds of each bar.
            bar.setProgressBar(130, -5);
            assertEquals(100, seek.getProgress());
            assertEquals(0, seek.getSecondaryProgress());
            bar.setProgressBar(-5, 130);
            assertEquals(0, seek.getProgress());
            assertEquals(100, seek.getSecondaryProgress());

            bar.setPlayProgressTime(125000, 3599000);
            assertEquals("02:05", play.getText().toString());
            // 3599000 ms is 59 min 59 s.
            assertEquals("59:59", total.getText().toString());
            bar.setPlayProgressTime(-1000, 0);
            assertEquals("00:00", play.getText().toString());
            assertEquals("00:00", total.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
