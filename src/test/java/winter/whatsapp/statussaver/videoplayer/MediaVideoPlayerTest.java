/*
 * Tests the video player on the first page of a two-item gallery, opened from the main screen on a
 * clip in the WhatsApp status folder. setUp presses the preview's play button, gives the shadow
 * VideoView a 60 s duration and fires its prepared listener by hand, so every test starts with the
 * clip already started. The tests cover play and pause, the error dialog that hands the file to
 * another app, seeking by bar and by swipe, and volume and brightness swipes with their limits.
 * They also cover paging once playback is paused or finished, and the screen lock. Expected
 * numbers follow the pixel sizes in the class comment.
 */
package winter.whatsapp.statussaver.videoplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.TimeZone;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.TestSupport;
import winter.whatsapp.statussaver.status.StatusRegistry;
import winter.whatsapp.statussaver.ui.GalleryActivity;
import winter.whatsapp.statussaver.ui.MainActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static winter.whatsapp.statussaver.ui.StatusAlbumFragmentTest.*;

/** Screen 360x640 px, the player 360x486 px: a seek spans 240 px, volume and brightness 320 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MediaVideoPlayerTest {
    /**
     * Read when the test object is built, before setUp switches the zone, and put back in
     * tearDown.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private GalleryActivity gallery;
    private File clip;
    private MediaVideoPlayer player;
    private ShadowVideoView video;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));   // +05:30 shows a zone slip
        grantStorage();
        clip = new File(TestSupport.emptyDir(StatusRegistry.Companion.getWhatsAppStatusPath()), "clip.mp4");
        // These bytes are never played; the shadow VideoView takes its length from setDuration
        // below.
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24});
        // The gallery gets two items, the clip and then /b.jpg, which is why assertPage compares
        // against page/2.
        gallery = launchGallery(Robolectric.buildActivity(MainActivity.class).setup().get(), "status_frag", 0, 2, clip.getPath(), "/b.jpg");
        audio = (AudioManager) gallery.getSystemService(Context.AUDIO_SERVICE);
        // Runs pending main-thread work so the pager has its first page before getChildAt(0).
        shadowOf(Looper.getMainLooper()).idle();
        View page = ((ViewPager) gallery.findViewById(R.id.vp_images)).getChildAt(0);
        player = page.findViewById(R.id.media_player);
        assertEquals(View.GONE, player.getVisibility());
        page.findViewById(R.id.preview_play_button).performClick();
        video = shadowOf((VideoView) player.findViewById(R.id.mp_video_view));
        // Set before onPrepared fires, so the player sees a 60000 ms clip, which later shows as
        // 01:00.
        video.setDuration(60000);
        assertEquals(View.VISIBLE, player.findViewById(R.id.mp_loading_panel).getVisibility());
        // Robolectric does not prepare media, so preparation is completed by hand with a null
        // player.
        video.getOnPreparedListener().onPrepared(null);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * This is the window's own brightness value on a 0..1 scale, separate from the system setting.
     */
    private float brightness() {
        return gallery.getWindow().getAttributes().screenBrightness;
    }

    private void swipe(float x0, float y0, float x1, float y1) {
        TestSupport.drag(gallery, player, x0, y0, x1, y1);
    }

    private void assertPage(int page) {
        // The action bar title is the all_status string filled in with the page number and the
        // total of 2.
        assertEquals(gallery.getString(R.string.all_status, page + "/2"), gallery.getSupportActionBar().getTitle());
    }

    @Test
    public void playButtonPlaysTheVideoAndPauses() {
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(clip.getPath(), video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.mp_loading_panel).getVisibility());

        // The clip is started after setUp, so this first click pauses it.
        player.findViewById(R.id.media_controller_play).performClick();
        assertFalse(player.isPlaying());
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        // While the clip is paused, mp_play_button shows and is a second way to resume.
        assertEquals(View.VISIBLE, player.findViewById(R.id.mp_play_button).getVisibility());
        player.findViewById(R.id.mp_play_button).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void unplayableFileOffersAnotherApp() {
        // Fires the error listener by hand; the player must stop and offer the file in a dialog.
        video.getOnErrorListener().onError(null, 1, 0);
        assertFalse(player.isPlaying());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(gallery.getColor(R.color.colorPrimary), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending work so the activity launched by the button is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = chosen(gallery);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file leaves as a content URI with an explicit video/mp4 type, not as a file path.
        assertEquals("content", view.getData().getScheme());
        assertEquals("video/mp4", view.getType());
    }

    @Test
    public void seekBarSeeksAndShowsTimes() {
        SeekBar bar = player.findViewById(R.id.media_controller_progress);
        MediaControllerBar controller = player.findViewById(R.id.mp_media_controller_bar);
        // Calls the seek bar callbacks directly, in the order a user's drag produces them.
        controller.onStartTrackingTouch(bar);
        controller.onProgressChanged(bar, 25, true);
        controller.onStopTrackingTouch(bar);
        // 25 of 100 on a 60000 ms clip is 15000 ms, and the info text shows the new time as well.
        assertEquals(15000, player.getCurrentPosition());
        assertEquals("00:15", text(R.id.media_controller_play_time));
        assertEquals("01:00", text(R.id.media_controller_total_time));
        assertEquals("00:15", text(R.id.mp_info_text));
    }

    @Test
    public void swipesSeekAndSetVolumeAndBrightnessWithinBounds() {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // 470 px is more than the 320 px range, so volume stops at its maximum and the text reads
        // 100%.
        swipe(300, 480, 300, 10);      // right third, up: volume
        assertEquals(max, volume());
        assertEquals("100%", text(R.id.mp_info_text));
        assertEquals(View.VISIBLE, player.findViewById(R.id.mp_info_dialog).getVisibility());
        swipe(300, 10, 300, 480);
        assertEquals(0, volume());
        swipe(300, 400, 300, 240);     // half the range
        // 160 of 320 px from 0 gives half of max, compared in integer division, so an odd max
        // rounds down.
        assertEquals(max / 2, volume());

        // 51 on the 0..255 system scale is 0.2, the level the first brightness swipe starts from.
        Settings.System.putInt(gallery.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        swipe(50, 400, 50, 320);       // left third: 0.2 + 80 / 320
        assertEquals(0.45f, brightness(), 0.001f);
        assertEquals("45%", text(R.id.mp_info_text));
        swipe(50, 10, 50, 480);
        // A 470 px drag down stops at 0.004, the floor this test expects.
        assertEquals(0.004f, brightness(), 0.0001f);
        swipe(50, 480, 50, 10);
        assertEquals(1f, brightness(), 0.0001f);

        swipe(100, 300, 220, 300);     // 120 of 240 px: half of 60 s
        assertEquals(30000, player.getCurrentPosition());
        assertEquals("00:30", text(R.id.mp_info_text));
        assertEquals("00:30", text(R.id.media_controller_play_time));
        // Seeking by swipe moves the seek bar too: 30000 of 60000 ms is 50.
        assertEquals(50, ((SeekBar) player.findViewById(R.id.media_controller_progress)).getProgress());
        swipe(300, 300, 20, 300);
        // 280 px to the left exceeds the 240 px range, so the position stops at 0; the next drag,
        // 330 px to the right, stops at 60000.
        assertEquals(0, player.getCurrentPosition());
        swipe(20, 300, 350, 300);
        assertEquals(60000, player.getCurrentPosition());
        // While the clip plays, horizontal swipes seek and do not turn the page.
        assertPage(1);

        player.findViewById(R.id.media_controller_play).performClick();   // paused: a swipe turns the page
        swipe(300, 300, 20, 300);
        assertPage(2);
        // Turning the page leaves the clip paused where it was.
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(60000, player.getCurrentPosition());
        TestSupport.drag(gallery, gallery.findViewById(R.id.vp_images), 20, 300, 300, 300);
        assertPage(1);
        player.findViewById(R.id.mp_play_button).performClick();
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);                 // finished: the same
        swipe(300, 300, 20, 300);
        assertPage(2);
        // After completion the player is stopped, and the swipe turned the page.
        assertFalse(player.isPlaying());

        // Three idle seconds hide the info panel that the swipes showed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.mp_info_dialog).getVisibility());
    }

    @Test
    public void lockShowsWithTheControlsAndStopsSwipes() {
        View lock = player.findViewById(R.id.mp_lock);
        // The lock shows along with the controls within a second of preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, lock.getVisibility());
        int before = volume();
        // y 243 is half of the 486 px player height.
        swipe(24, 243, 24, 243);       // a tap on the lock
        assertEquals(gallery.getString(R.string.video_player_screen_locked), text(R.id.mp_info_text));
        swipe(300, 480, 300, 10);
        // While the screen is locked, a full upward swipe leaves the volume unchanged.
        assertEquals(before, volume());
        swipe(270, 100, 270, 100);     // a tap on the video brings back the lock alone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, lock.getVisibility());
        // While the screen is locked, the controller bar stays hidden and only the lock shows.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.mp_media_controller_bar).getVisibility());
        swipe(24, 243, 24, 243);
        assertEquals(gallery.getString(R.string.video_player_screen_unlocked), text(R.id.mp_info_text));
        // Once unlocked, the same swipe reaches the maximum volume again.
        swipe(300, 480, 300, 10);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume());
    }
}
