/*
 * Exercises the status tab's grid over both status folders. Files are written with chosen
 * modification times, MainActivity starts with storage granted, and the grid's item types are read
 * as a string of 0s for files and 1s for ads. Tests cover order and badges, the config switch that
 * drops the W4B folder, saving and deleting through select mode, the prompts that follow saves and
 * where ads are inserted. Every test needs at least one file, since start waits for a non-empty
 * grid.
 */
package winter.whatsapp.statussaver.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.TestSupport;
import winter.whatsapp.statussaver.status.StatusRegistry;
import winter.whatsapp.statussaver.status.StatusService;
import winter.whatsapp.statussaver.utils.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The status tab: browsing, saving, deleting and the grid's ad positions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class StatusTabTest {
    /**
     * Read once when the class loads and reused by every test.
     */
    private static final String WA = StatusRegistry.Companion.getWhatsAppStatusPath();
    private static final String W4B = StatusRegistry.Companion.getBusinessStatusPath();
    private MainActivity main;
    private RecyclerView grid;

    @Before
    public void setUp() {
        TestSupport.emptyDir(WA);
        TestSupport.emptyDir(W4B);
        TestSupport.emptyDir(StatusRegistry.Companion.getStatusFolder());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Writes three bytes and sets the modification time from seconds, e.g. 1000 becomes 1,000,000
     * ms; the grid sorts on this time.
     */
    static File put(String dir, String name, long modifiedSec) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        f.setLastModified(modifiedSec * 1000);
        return f;
    }

    private void start() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        grid = main.findViewById(R.id.recycler_view);
        // Waits for the first load; a test with no files would never see a non-empty grid.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() > 0);
    }

    /** Item types in grid order: 0 a status, 1 an ad. */
    private String types() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            b.append(grid.getAdapter().getItemViewType(i));
        }
        return b.toString();
    }

    private View item(int pos) {
        // Idles so view holders for recent changes are bound before lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(pos).itemView;
    }

    private boolean shown(int pos, int id) {
        return item(pos).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String title() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private void saveAll() {
        // The first download press with nothing selected only enters select mode; after select all
        // the second press saves.
        shadowOf(main).clickMenuItem(R.id.action_download);
        shadowOf(main).clickMenuItem(R.id.action_select_all);
        shadowOf(main).clickMenuItem(R.id.action_download);
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void gridListsBothFoldersNewestFirstWithBadgesAndHelp() throws Exception {
        put(WA, "old.jpg", 1000);
        put(WA, "new.mp4", 3000);
        put(W4B, "mid.jpg", 2000);
        start();
        // Newest first: new.mp4 (3000), mid.jpg from W4B (2000), old.jpg (1000), then an ad at
        // index 3, giving 0001; so row 0 carries the video badge, row 1 the w4b badge and row 2
        // neither.
        assertEquals("0001", types());
        assertTrue(shown(0, R.id.video_badge) && !shown(0, R.id.w4b_badge));
        assertTrue(!shown(1, R.id.video_badge) && shown(1, R.id.w4b_badge));
        assertTrue(!shown(2, R.id.video_badge) && !shown(2, R.id.w4b_badge));
        assertFalse(main.findViewById(R.id.empty_guide_layout).getVisibility() == View.VISIBLE);

        // The help link opens a dialog with an OK button.
        main.findViewById(R.id.how_to_use).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ok).isShown());
    }

    @Test
    public void businessFolderIsSkippedWhenConfigSaysSo() throws Exception {
        TestSupport.config("conf_support_w4b", "false");
        put(WA, "a.jpg", 1000);
        put(W4B, "b.jpg", 2000);
        start();
        // Only a.jpg is listed although b.jpg is newer, since the W4B folder is not read.
        assertEquals("0", types());
        assertFalse(shown(0, R.id.w4b_badge));
    }

    @Test
    public void downloadCopiesSelectionIntoSavedFolderWithCountAndToast() throws Exception {
        TestSupport.config("conf_status_saved_native", "false");
        put(WA, "a.jpg", 1000);
        put(WA, "b.mp4", 2000);
        put(W4B, "c.jpg", 3000);
        start();
        // A long press enters select mode without selecting; the tap that follows selects row 0.
        item(0).performLongClick();
        assertEquals("Select items", title());
        item(0).performClick();
        assertEquals("1 selected", title());
        shadowOf(main).clickMenuItem(R.id.action_select_all);
        assertEquals("3 selected", title());
        shadowOf(main).clickMenuItem(R.id.action_download);
        // Download leaves select mode at once and the copy finishes later, so the toast is
        // awaited.
        assertEquals("Status Saver", title());
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("3 file(s) saved", ShadowToast.getTextOfLatestToast());
        // The saved folder receives files from both status folders under their own names.
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.mp4", "c.jpg")),
                new HashSet<>(Arrays.asList(new File(StatusRegistry.Companion.getStatusFolder()).list())));
    }

    @Test
    public void savesPastTheGatesPromptAutoSaveThenShare() throws Exception {
        // With the auto-save gate at 0 the first save prompts for auto-save, and with the share
        // gate at 1 the second save prompts to invite a friend.
        TestSupport.config("conf_auto_save_gate", "0");
        TestSupport.config("conf_share_save_gate", "1");
        put(WA, "a.jpg", 1000);
        start();
        saveAll();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog autoSave = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.auto_save_dialog_content), message(autoSave));
        // Accepting turns auto-save on and starts StatusService.
        autoSave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StatusService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        assertTrue(AppPrefs.INSTANCE.isAutoSave());

        saveAll();
        // Waits for a dialog other than the auto-save one.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != autoSave);
        assertEquals(main.getString(R.string.invite_friend_content), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void deleteInSelectModeRemovesFilesFromDiskAndGrid() throws Exception {
        File keep = put(WA, "keep.jpg", 1000);
        File gone = put(WA, "gone.jpg", 2000);
        start();
        // Two files then an ad at index 2; gone.jpg is newer, so it is row 0.
        assertEquals("001", types());
        // Download with nothing selected enters select mode, so the tap below selects row 0
        // instead of opening the gallery.
        shadowOf(main).clickMenuItem(R.id.action_download);
        item(0).performClick();
        shadowOf(main).clickMenuItem(R.id.action_delete);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        // One file is left and the ad moves up to index 1.
        assertEquals("01", types());
        assertFalse(gone.exists());
        assertTrue(keep.exists());
        assertEquals("1 file(s) deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Status Saver", title());
    }

    @Test
    public void adsLandAtConfiguredPositionsAsItemsAreBound() throws Exception {
        for (int i = 0; i < 26; i++) {
            // Modification times run from 1000 to 1025 seconds, so s25 is row 0 and s0 the last
            // file.
            put(WA, "s" + i + ".jpg", 1000 + i);
        }
        start();
        // 3 and 11 are within conf_prefetch_ads_gate of the bound rows; 19 is not yet
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 28);
        // 26 files plus ads at 3 and 11 make 28 items.
        assertEquals("0001000000010000000000000000", types());
        grid.scrollToPosition(27);
        // 19 once reached, then every conf_album_default_ad_freq (8) after the list is used up
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 30);
        // Ads at 3, 11, 19 and 27 (19 + 8) give 26 + 4 = 30 items.
        assertEquals("000100000001000000010000000100", types());
    }

    @Test
    public void emptyAdPositionListsFallBackToTheFrequencyOnBothTabs() throws Exception {
        TestSupport.config("conf_status_album_ad_pos", "");
        TestSupport.config("conf_save_album_ad_pos", "");
        for (int i = 0; i < 9; i++) {
            put(WA, "s" + i + ".jpg", 1000 + i);
        }
        TestSupport.write(new File(StatusRegistry.Companion.getStatusFolder()), "saved.jpg");
        start();
        // -1 + conf_album_default_ad_freq (8)
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10);
        // Nine files plus one ad at index 7 make 10 items.
        assertEquals("0000000100", types());
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_saved);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView saved = main.findViewById(R.id.recycler_view);
        TestSupport.waitFor(() -> saved.getAdapter() != null && StatusAlbumFragmentTest.files(saved) == 1);
    }
}
