/*
 * Covers the saved tab and holds static helpers the other UI tests import. The helpers grant
 * storage at a fixed root, count and tap file items while skipping ads, take the next started
 * intent past permission requests, unwrap chooser intents and launch the gallery with a built file
 * list. The tests check two-step delete, sharing one or several files, the rate dialog after the
 * first save and delete with an empty folder.
 */
package winter.whatsapp.statussaver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.TestSupport;
import winter.whatsapp.statussaver.model.FilesInfo;
import winter.whatsapp.statussaver.status.StatusRegistry;
import winter.whatsapp.statussaver.utils.AppPrefs;

import static winter.whatsapp.statussaver.TestSupport.write;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusAlbumFragmentTest {
    /**
     * Intent extra that picks the main screen's starting tab; the tests pass "save_frag" for the
     * saved tab.
     */
    static final String EXTRA_FRAG = "hot.whatsapp.save.status.saverstatus.extra_frag";
    private File saved;

    @Before
    public void setUp() {
        grantStorage();
        saved = TestSupport.emptyDir(StatusRegistry.Companion.getStatusFolder());
    }

    /**
     * Grants storage. Robolectric gives each test a new external storage folder, but StatusRegistry's
     * paths (and FileProvider's roots) stay as first read: keep the storage where they lie.
     */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        String status = StatusRegistry.Companion.getWhatsAppStatusPath();
        // The external storage root becomes the part of the status path before its first
        // "/WhatsApp/", so files written through the registry's paths land inside it; a path
        // without that segment makes indexOf return -1 and substring throw.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(status.substring(0, status.indexOf("/WhatsApp/"))));
    }

    /** Files (not ads) in the grid. */
    static int files(RecyclerView grid) {
        int n = 0;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // View type 0 marks a file and any other type an ad, so a grid typed 0001 counts 3.
            n += grid.getAdapter().getItemViewType(i) == 0 ? 1 : 0;
        }
        return n;
    }

    static void clickFirstFile(RecyclerView grid) {
        // Idling first lets pending binds finish so the view holder exists.
        shadowOf(Looper.getMainLooper()).idle();
        int i = 0;
        while (grid.getAdapter().getItemViewType(i) != 0) i++;
        grid.findViewHolderForAdapterPosition(i).itemView.performClick();
    }

    /** The next activity started, past the permission requests. */
    public static Intent nextStarted(Activity a) {
        Intent i;
        do {
            // Permission requests are recorded as started activities too, so they are drained and
            // the first other intent is returned, or null when none is left.
            i = shadowOf(a).getNextStartedActivity();
        } while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    /** The intent offered through the chooser just started. */
    public static Intent chosen(Activity a) {
        Intent chooser = nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent wrapped inside the chooser is the actual share or repost intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    public static GalleryActivity launchGallery(MainActivity main, String from, int pos, int mode, String... paths) {
        ArrayList<FilesInfo> list = new ArrayList<>();
        for (String p : paths) {
            // Each entry takes its name from the path's last segment; the other FilesInfo fields
            // are fixed, so only name and path vary.
            list.add(new FilesInfo(new File(p).getName(), p, 1, 1, "", 0));
        }
        // pos is the page to open and mode the file mode; launch only records an intent, which is
        // then built into the gallery.
        GalleryActivity.Companion.launch(main, from, list, pos, mode);
        return Robolectric.buildActivity(GalleryActivity.class, nextStarted(main)).setup().get();
    }

    @Test
    public void savedTabListsSharesAndDeletesInTwoSteps() throws Exception {
        write(saved, "a.jpg");
        write(saved, "b.mp4");
        write(saved, "c.png");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_saved);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        TestSupport.waitFor(() -> grid.getAdapter() != null && files(grid) == 3);
        Toolbar toolbar = main.findViewById(R.id.toolbar);

        shadowOf(main).clickMenuItem(R.id.action_delete);   // first press: select mode only
        assertEquals(main.getString(R.string.select), toolbar.getTitle());
        assertEquals(3, saved.list().length);
        clickFirstFile(grid);
        // Tapping a file in select mode selects it, and the title counts the selection.
        assertEquals(main.getString(R.string.selected, 1), toolbar.getTitle());
        shadowOf(main).clickMenuItem(R.id.action_share_media);
        // One selection shares with ACTION_SEND and a single stream, while several switch to
        // ACTION_SEND_MULTIPLE below.
        Intent one = chosen(main);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertNotNull(one.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(main).clickMenuItem(R.id.action_select_all);
        assertEquals(main.getString(R.string.selected, 3), toolbar.getTitle());
        shadowOf(main).clickMenuItem(R.id.action_share_media);
        Intent several = chosen(main);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(3, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        shadowOf(main).clickMenuItem(R.id.action_select_all);   // all selected: clears
        assertEquals(main.getString(R.string.select), toolbar.getTitle());

        clickFirstFile(grid);
        shadowOf(main).clickMenuItem(R.id.action_delete);   // second press deletes
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle());
        // Deletion completes after the click returns, so the grid is awaited before the disk is
        // checked.
        TestSupport.waitFor(() -> files(grid) == 2);
        assertEquals(2, saved.list().length);
    }

    @Test
    public void rateDialogOpensOnceAfterFirstSave() throws Exception {
        write(saved, "a.jpg");
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(EXTRA_FRAG, "save_frag")).setup();
        RecyclerView grid = controller.get().findViewById(R.id.recycler_view);
        TestSupport.waitFor(() -> files(grid) == 1);
        // No dialog yet, because the first-save flag is still unset.
        assertNull(ShadowDialog.getLatestDialog());   // nothing saved yet

        AppPrefs.setFirstStatusSaved(true);
        // Pausing and resuming reloads the saved tab, which now shows the rate dialog and records
        // it as shown.
        controller.pause().resume();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertTrue(AppPrefs.isRateDialogShown());
        rate.dismiss();
        // A one-element array gives the anonymous observer a counter it can change, since captured
        // locals must be effectively final.
        int[] loads = {0};
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });
        controller.pause().resume();
        TestSupport.waitFor(() -> loads[0] > 0);   // reloaded, but asks no more
        // The same dialog is still the latest, so the reload opened no second rate dialog.
        assertEquals(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deleteWithNoSavedFilesStaysOutOfSelectMode() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra(EXTRA_FRAG, "save_frag")).setup().get();
        // The empty guide shows once the empty folder has loaded.
        TestSupport.waitFor(() -> main.findViewById(R.id.empty_guide_layout).getVisibility() == android.view.View.VISIBLE);
        // With nothing to select, delete leaves the title at the app name instead of entering
        // select mode.
        shadowOf(main).clickMenuItem(R.id.action_delete);
        assertEquals(main.getString(R.string.app_name), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
    }
}
