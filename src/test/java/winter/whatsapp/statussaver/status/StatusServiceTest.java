/*
 * Exercises StatusService against the real status folders. Each test empties the normal, business
 * and saved folders, starts the service through a ServiceController and destroys it afterwards. A
 * copy is awaited by polling for the file in the saved folder, while an expected non-copy is
 * checked after a fixed wait.
 */
package winter.whatsapp.statussaver.status;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.TestSupport;
import winter.whatsapp.statussaver.ui.MainActivity;
import winter.whatsapp.statussaver.ui.StatusAlbumFragment;
import winter.whatsapp.statussaver.utils.AppPrefs;

import static winter.whatsapp.statussaver.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatusServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private File whatsApp, business, saved;
    private ServiceController<StatusService> controller;

    @Before
    public void setUp() {
        // Emptying before each test keeps files from an earlier test from being seen or copied
        // again.
        whatsApp = TestSupport.emptyDir(StatusRegistry.Companion.getWhatsAppStatusPath());
        business = TestSupport.emptyDir(StatusRegistry.Companion.getBusinessStatusPath());
        saved = TestSupport.emptyDir(StatusRegistry.Companion.getStatusFolder());
    }

    @After
    public void tearDown() {
        // Null when a test never started the service; destroy takes the service through onDestroy
        // before the next test.
        if (controller != null) {
            controller.destroy();
        }
    }

    private StatusService start(Intent intent) {
        // create() then one start with flags 0 and startId 1; the stop intent later uses startId
        // 2, keeping the ids rising.
        controller = Robolectric.buildService(StatusService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private void assertNotCopiedAfterAWhile(String name) throws InterruptedException {
        // A negative result cannot be polled for, so it waits one real second, drains the main
        // looper, then expects no copy.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(saved, name).exists());
    }

    private Intent packageIntent(String action, String pkg) {
        return new Intent(action, Uri.parse("package:" + pkg));
    }

    @Test
    public void menuToggleStartsAutoSaveThatCopiesCountsAndStops() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.frag_content);
        // The toggle must both set the auto-save pref and request the start action. Robolectric
        // only records the started service, so the test starts it from the captured intent.
        tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_auto_save));
        Intent startIntent = shadowOf(app).getNextStartedService();
        assertEquals(StatusService.ACTION_START_OBSERVE, startIntent.getAction());
        assertTrue(AppPrefs.INSTANCE.isAutoSave());
        StatusService service = start(startIntent);

        write(whatsApp, "new.jpg");
        // The text file beside the image checks that only media is copied.
        write(whatsApp, "notes.txt");
        // Polls on the first-saved pref; once it is set, the image copy must already exist.
        TestSupport.waitFor(AppPrefs::isFirstStatusSaved);
        assertTrue(new File(saved, "new.jpg").exists());
        assertFalse(new File(saved, "notes.txt").exists());
        // Advancing 5 s of looper time runs work scheduled in that span before the notification
        // text is read, which is "1 new statuses saved" for one image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals("1 new statuses saved", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        tab.onOptionsItemSelected(new RoboMenuItem(R.id.action_auto_save));
        Intent stopIntent = shadowOf(app).getNextStartedService();
        assertEquals(StatusService.ACTION_STOP_OBSERVE, stopIntent.getAction());
        assertFalse(AppPrefs.INSTANCE.isAutoSave());
        // The stop intent is delivered by hand as the start was; afterwards foreground must be
        // stopped and a new file must stay uncopied.
        service.onStartCommand(stopIntent, 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
        write(whatsApp, "later.mp4");
        assertNotCopiedAfterAWhile("later.mp4");

        // The notification's content intent is unwrapped and launched, and must open on the status
        // album tab.
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.frag_content) instanceof StatusAlbumFragment);
    }

    @Test
    public void packageRemovalDropsAndInstallRestoresTheBusinessWatcher() throws Exception {
        start(new Intent(StatusService.ACTION_START_OBSERVE));
        // Updates (EXTRA_REPLACING) and packages that are not registered leave the watchers alone.
        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.whatsapp.w4b")
                .putExtra(Intent.EXTRA_REPLACING, true));
        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.other"));
        shadowOf(Looper.getMainLooper()).idle();
        write(business, "kept.jpg");
        // The file still copies, so neither broadcast above dropped the business watcher.
        TestSupport.waitFor(() -> new File(saved, "kept.jpg").exists());

        // A plain removal of the business package must stop copies from its folder.
        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.whatsapp.w4b"));
        shadowOf(Looper.getMainLooper()).idle();
        write(business, "dropped.jpg");
        assertNotCopiedAfterAWhile("dropped.jpg");

        // Adding the package again must restore the watcher, so a new file copies once more.
        app.sendBroadcast(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.whatsapp.w4b"));
        shadowOf(Looper.getMainLooper()).idle();
        write(business, "back.mp4");
        TestSupport.waitFor(() -> new File(saved, "back.mp4").exists());
    }
}
