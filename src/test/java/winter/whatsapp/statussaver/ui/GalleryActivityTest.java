/*
 * Drives the gallery screen end to end. Files are written into the status or saved folders, the
 * main screen's grid is opened, and its first file is tapped; the recorded intent is then built
 * into a GalleryActivity. Helpers read the toolbar title and the download icon's source drawable
 * and simulate page swipes. The tests check saving, sharing, reposting, deleting, the title for
 * each file mode and when back opens the ad-free dialog.
 */
package winter.whatsapp.statussaver.ui;

import android.app.Dialog;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.polestar.ad.adapters.FuseAdLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.TestSupport;
import winter.whatsapp.statussaver.WinterApp;
import winter.whatsapp.statussaver.status.StatusRegistry;
import winter.whatsapp.statussaver.utils.AppPrefs;

import static winter.whatsapp.statussaver.TestSupport.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static winter.whatsapp.statussaver.ui.StatusAlbumFragmentTest.*;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private static final long HOUR = 3600 * 1000L;
    private File status;
    private File saved;

    @Before
    public void setUp() {
        // Runs before the folders are emptied so that they lie under the current external storage
        // root.
        grantStorage();
        status = TestSupport.emptyDir(StatusRegistry.Companion.getWhatsAppStatusPath());
        TestSupport.emptyDir(StatusRegistry.Companion.getBusinessStatusPath());
        saved = TestSupport.emptyDir(StatusRegistry.Companion.getStatusFolder());
    }

    /** Opens the gallery the way a tap on the tab's first grid item does. */
    private static GalleryActivity openFromGrid(MainActivity main, int count) throws Exception {
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        // Counts files only, so ads mixed into the grid do not change the expected number; the
        // null check covers the time before the adapter is set.
        TestSupport.waitFor(() -> grid.getAdapter() != null && files(grid) == count);
        clickFirstFile(grid);
        // Robolectric only records started activities, so the gallery is built by hand from the
        // recorded intent, past any permission request intents.
        Intent intent = nextStarted(main);
        assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
    }

    private static CharSequence title(GalleryActivity g) {
        return ((Toolbar) g.findViewById(R.id.toolbar)).getTitle();
    }

    private static int downloadIcon(GalleryActivity g) {
        Toolbar toolbar = g.findViewById(R.id.toolbar);
        // Returns the resource id the download item's current icon was created from, which tells
        // the download and done icons apart.
        return shadowOf(toolbar.getMenu().findItem(R.id.action_download).getIcon()).getCreatedFromResId();
    }

    /** Swipes a photo page left (to the next page) or right. */
    private static void swipe(GalleryActivity g, boolean toNext) {
        GalleryViewPager pager = g.findViewById(R.id.vp_images);
        float y = pager.getHeight() / 2f;
        // Drags through the vertical middle: from x 300 to 50 moves to the next page, from 50 to
        // 300 back to the previous one.
        TestSupport.drag(g, pager, toNext ? 300 : 50, y, toNext ? 50 : 300, y);
    }

    @Test
    public void statusGallerySavesSharesAndReposts() throws Exception {
        write(status, "a.jpg");
        write(status, "b.png");
        GalleryActivity g = openFromGrid(Robolectric.buildActivity(MainActivity.class).setup().get(), 2);
        assertEquals(g.getString(R.string.all_status, "1/2"), title(g));
        assertEquals(R.drawable.ic_file_download_white_24dp, downloadIcon(g));

        shadowOf(g).clickMenuItem(R.id.action_download);
        // The shown page's file comes from the album list held in the companion; its copy must
        // land in the saved folder under the same name with identical bytes.
        File pic = new File(GalleryActivity.Companion.getAlbumFiles().get(0).filePath);
        File copy = new File(saved, pic.getName());
        TestSupport.waitFor(copy::exists);
        assertArrayEquals(Files.readAllBytes(pic.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals(g.getString(R.string.gallery_save_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_done_white_24dp, downloadIcon(g));

        // The icon follows each page's saved state: page 2 has no copy yet and shows download, and
        // swiping back to page 1 shows done again.
        swipe(g, true);
        assertEquals(g.getString(R.string.all_status, "2/2"), title(g));
        assertEquals(R.drawable.ic_file_download_white_24dp, downloadIcon(g));
        swipe(g, false);
        assertEquals(R.drawable.ic_done_white_24dp, downloadIcon(g));

        shadowOf(g).clickMenuItem(R.id.action_share_media);
        Intent share = chosen(g);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        shadowOf(g).clickMenuItem(R.id.action_repost_media);
        Intent repost = chosen(g);
        assertEquals(Intent.ACTION_SEND, repost.getAction());
        assertEquals("com.whatsapp", repost.getPackage());
    }

    @Test
    public void savedGalleryDeletesAndClosesAfterTheLast() throws Exception {
        write(saved, "a.jpg");
        write(saved, "b.jpg");
        // The extra opens the main screen on the saved tab, so the gallery shows the saved title.
        Intent intent = new Intent().putExtra(EXTRA_FRAG, "save_frag");
        GalleryActivity g = openFromGrid(Robolectric.buildActivity(MainActivity.class, intent).setup().get(), 2);
        assertEquals(g.getString(R.string.saved_status, "1/2"), title(g));

        shadowOf(g).clickMenuItem(R.id.action_delete);
        // Deletion finishes later, so the test waits for the folder to shrink and the title to
        // recount to 1/1 before reading the toast.
        TestSupport.waitFor(() -> saved.list().length == 1);
        TestSupport.waitFor(() -> g.getString(R.string.saved_status, "1/1").equals(title(g)));
        assertEquals(g.getString(R.string.delete_toast, 1), ShadowToast.getTextOfLatestToast());
        assertFalse(g.isFinishing());
        shadowOf(g).clickMenuItem(R.id.action_delete);
        TestSupport.waitFor(g::isFinishing);
        assertEquals(0, saved.list().length);
    }

    @Test
    public void titleFollowsFileMode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // pos is zero based and the title shows pos + 1 over the list size: pos 1 of two gives
        // 2/2, pos 0 gives 1/2; mode 0 picks the picture title and mode 1 the video title.
        GalleryActivity g = launchGallery(main, "status_frag", 1, 0, "/a.jpg", "/b.jpg");
        assertEquals(g.getString(R.string.pic_status, "2/2"), title(g));
        g = launchGallery(main, "status_frag", 0, 1, "/a.mp4", "/b.mp4");
        assertEquals(g.getString(R.string.video_status, "1/2"), title(g));
    }

    /** Presses back in a new gallery; true when the ad-free dialog opened instead of leaving. */
    private static boolean backOffersAdFree(MainActivity main, long installedHoursAgo, long lastDialogHoursAgo,
                                            int choice, boolean rewardCached) {
        long now = System.currentTimeMillis();
        // Backdates the package's first install time so the app's age in hours equals
        // installedHoursAgo.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).firstInstallTime =
                now - installedHoursAgo * HOUR;
        AppPrefs.setLastAdFreeDialog(now - lastDialogHoursAgo * HOUR);
        AppPrefs.setLastAdFreeDialogChoice(choice);
        GalleryActivity g = launchGallery(main, "status_frag", 0, 2, "/a.jpg");
        FuseAdLoader reward = FuseAdLoader.get("slot_no_ad_reward", g);
        // When the case needs no reward ad, the cached one is marked used so the loader holds
        // nothing valid.
        if (!rewardCached && reward.hasValidCache()) {
            reward.getCachedAd().markUsed();
        }
        g.onBackPressed();
        if (g.isFinishing()) {
            return false;
        }
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Showing the dialog records a last-shown time at or after the start of this call.
        assertTrue(AppPrefs.getLastAdFreeDialog() >= now);
        d.dismiss();
        return true;
    }

    @Test
    public void backOffersAdFreeDialogByRampAndFrequency() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WinterApp.Companion.setLastAdTime(0);
        TestSupport.config("conf_no_full_before_rate", "true");   // no full ads before rating
        TestSupport.config("no_ad_dialog_ramp_hour", "24");
        TestSupport.config("no_ad_dialog_freq_hour", "12");
        // With a 24 hour ramp and 12 hour frequency: 23 hours installed is under the ramp; 25 with
        // the last dialog 1000 hours ago opens it; 11 hours since the last dialog is under 12; 13
        // hours passes after choice 0 but not after choice 2, whose interval is 24, so 25 hours
        // then passes.
        assertFalse(backOffersAdFree(main, 23, 1000, -1, true));   // within the ramp
        assertTrue(backOffersAdFree(main, 25, 1000, -1, true));
        assertFalse(backOffersAdFree(main, 25, 1000, -1, false));  // no reward ad cached
        assertFalse(backOffersAdFree(main, 25, 11, -1, true));     // within the frequency
        assertTrue(backOffersAdFree(main, 25, 13, 0, true));
        assertFalse(backOffersAdFree(main, 25, 13, 2, true));      // last choice 2 doubles it
        assertTrue(backOffersAdFree(main, 25, 25, 2, true));
        AppPrefs.setRateDialogShown(true);                          // full ads allowed again
        assertFalse(backOffersAdFree(main, 25, 1000, -1, true));
    }
}
