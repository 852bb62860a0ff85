/*
 * Exercises the main screen's entry and exit. It covers the splash screen's configured delay
 * before MainActivity opens on the status tab, and the storage permission request with its refusal
 * dialog and retry. It also covers the chain of back presses from select mode to the saved tab to
 * the exit sheet. The status folders are emptied before each test so grids start empty; tests that
 * need storage grant it themselves, and the refusal test starts without it.
 */
package winter.whatsapp.statussaver.ui;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.polestar.ad.adapters.FuseAdLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.TestSupport;
import winter.whatsapp.statussaver.WinterApp;
import winter.whatsapp.statussaver.status.StatusRegistry;
import winter.whatsapp.statussaver.ui.widget.ExitConfirmDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, the storage permission and the back key of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {
    /**
     * Order matters: the recorded permission request is compared element by element against this
     * array.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.emptyDir(StatusRegistry.Companion.getWhatsAppStatusPath());
        TestSupport.emptyDir(StatusRegistry.Companion.getBusinessStatusPath());
    }

    private static int tab(MainActivity main) {
        return ((BottomNavigationView) main.findViewById(R.id.navigation)).getSelectedItemId();
    }

    @Test
    public void launchGoesFromSplashToStatusTabAfterTheDelay() throws Exception {
        assertTrue(app instanceof WinterApp);
        // The registry must observe exactly these two packages, keyed by package name.
        assertEquals(new HashSet<>(Arrays.asList("com.whatsapp", "com.whatsapp.w4b")),
                StatusRegistry.Companion.getInstance().getObservedApps().keySet());
        // A 20,000 ms splash delay: after 10 seconds of idle looper time nothing has started, and
        // after 10 more, 20 in total, MainActivity has.
        TestSupport.config("conf_splash_delay", "20000");
        shadowOf(app).grantPermissions(STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("from_splash", next.getStringExtra("hot.whatsapp.save.status.saverstatus.extra_from"));
        assertTrue(splash.isFinishing());

        // The main screen is built from the intent the splash screen recorded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(R.id.navigation_status, tab(main));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frag_content) instanceof StatusFragment);
    }

    @Test
    public void refusalShowsDialogWhoseOkAsksAgainAndGrantLoadsFiles() throws Exception {
        // Storage is not granted here, so creating the screen requests both permissions at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        View guide = main.findViewById(R.id.empty_guide_layout);
        TestSupport.waitFor(() -> guide.getVisibility() == View.VISIBLE);

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // The result is delivered by hand with the request code the screen used, since Robolectric
        // does not answer permission requests.
        main.onRequestPermissionsResult(asked.requestCode, STORAGE, denied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // OK on the refusal dialog asks again, seen as a new request object once the looper has
        // run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());

        // The grid stays empty until the grant below makes it load this file.
        StatusTabTest.put(StatusRegistry.Companion.getWhatsAppStatusPath(), "a.jpg", 1000);
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        assertEquals(0, grid.getAdapter().getItemCount());
        // The shadow grant comes before the result so the permission state agrees with the granted
        // result passed in.
        shadowOf(app).grantPermissions(STORAGE);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        main.onRequestPermissionsResult(asked.requestCode, STORAGE, granted);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, guide.getVisibility());
    }

    @Test
    public void backLeavesSelectModeThenSavedTabThenOffersExitSheet() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        StatusTabTest.put(StatusRegistry.Companion.getWhatsAppStatusPath(), "a.jpg", 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // A long press on the first file enters select mode.
        grid.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertEquals("Select items", toolbar.getTitle().toString());
        // Back first leaves select mode and restores the app title.
        main.onBackPressed();
        assertEquals("Status Saver", toolbar.getTitle().toString());

        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frag_content) instanceof StatusAlbumFragment);
        // From the saved tab, back returns to the status tab instead of leaving.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.navigation_status, tab(main));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frag_content) instanceof StatusFragment);
        assertFalse(main.isFinishing());

        // On the status tab back shows the exit sheet, and the screen finishes only when its exit
        // button is pressed.
        main.onBackPressed();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof ExitConfirmDialog && sheet.isShowing());
        assertFalse(main.isFinishing());
        sheet.findViewById(R.id.exit_btn).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backClosesStatusTabWhenNoExitAdIsReady() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the exit-dialog slot's cached ad marked used, back finishes the screen directly and
        // no exit sheet appears.
        FuseAdLoader.get("slot_exit_dialog", main).getCachedAd().markUsed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ExitConfirmDialog);
    }
}
