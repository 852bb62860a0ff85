/*
 * Runs the main screen under Robolectric and saves one status image from the status tab. The
 * status folders are emptied, a one-byte a.jpg is written to the WhatsApp status folder, and the
 * test waits for the grid to fill. It then fires the tab's download and select-all menu actions
 * directly. It expects a.jpg in the saved folder and a SavedDialog whose ad container is visible
 * and holds exactly one child.
 */
package winter.whatsapp.statussaver.ui.widget;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.TestSupport;
import winter.whatsapp.statussaver.status.StatusRegistry;
import winter.whatsapp.statussaver.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SavedDialogTest {
    @Test
    public void saveFromTheStatusTabOpensTheSavedDialogWithItsAd() throws Exception {
        // Granted before the activity is built, so the screen already has storage access during
        // setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.emptyDir(StatusRegistry.Companion.getBusinessStatusPath());
        // Emptied first, so the exists check at the end can only pass from this run's copy.
        File saved = TestSupport.emptyDir(StatusRegistry.Companion.getStatusFolder());
        File status = new File(TestSupport.emptyDir(StatusRegistry.Companion.getWhatsAppStatusPath()), "a.jpg");
        Files.write(status.toPath(), new byte[]{1});

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.frag_content);
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        // The grid fills asynchronously, so the menu actions wait until it holds at least one
        // item.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() > 0);
        // Download is pressed once before anything is selected, and again after select all; only
        // after the second press is a.jpg expected in the saved folder.
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_download));
        // The dialog appears after the menu call has returned, so the test polls for it.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SavedDialog);

        assertTrue(new File(saved, "a.jpg").exists());
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout ad = dialog.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(1, ad.getChildCount());
    }
}
