/*
 * Walks the launch path step by step on Robolectric's paused main looper. Virtual time is advanced
 * to fire the splash timers, and the intent the splash asks for is captured and replayed by hand
 * to build MainActivity. Real sleeps then give background loading time to post its results back
 * before the grid is read.
 */
package winter.whatsapp.statussaver;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import winter.whatsapp.statussaver.status.StatusRegistry;
import winter.whatsapp.statussaver.ui.MainActivity;
import winter.whatsapp.statussaver.ui.SplashActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as Android would: WinterApp, then the launcher SplashActivity,
 * through the splash delay to MainActivity's status tab, with storage granted. The status files
 * come from the folder named by -Dstatuses; the reached screen is printed and drawn to
 * target/start-screen.png. Run it with the README's start command (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity exists, so permission checks made during startup already see
        // access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File statusDir = new File(StatusRegistry.Companion.getWhatsAppStatusPath());
        statusDir.mkdirs();
        // listFiles returns null when the property is absent or does not name a folder, which
        // stops the run with a usage message.
        File[] given = new File(System.getProperty("statuses", "")).listFiles();
        if (given == null) {
            throw new IllegalArgumentException("name a folder of status files with -Dstatuses=DIR");
        }
        for (File f : given) {
            // REPLACE_EXISTING lets repeated runs overwrite earlier copies; a subfolder in the
            // given folder is copied as an empty folder.
            Files.copy(f.toPath(), new File(statusDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // At most 100 steps of 100 ms of virtual time, 10 s in all, stopping as soon as the splash
        // has asked to start an activity.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        // MainActivity is built from the captured intent, so whatever extras the splash put on it
        // reach the activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView grid = main.findViewById(R.id.recycler_view);
        // Each round sleeps 50 ms of real time so work off the main looper can finish, then idles
        // to run what that work posted; 100 rounds cap the wait at 5 s.
        for (int i = 0; i < 100 && grid.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        System.out.println("screen: " + main.getClass().getSimpleName());
        System.out.println("tab: " + navigation.getMenu().findItem(navigation.getSelectedItemId()).getTitle());
        System.out.println("toolbar title: " + toolbar.getTitle());
        int statuses = 0;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Type 0 counts as a status and any other type as an ad, so five items typed 0, 0, 1,
            // 0, 0 print 4 statuses and 1 ad.
            statuses += grid.getAdapter().getItemViewType(i) == 0 ? 1 : 0;
        }
        System.out.println("items in the grid: " + statuses + " statuses, "
                + (grid.getAdapter().getItemCount() - statuses) + " ad");

        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which must be nonzero for createBitmap
        // to succeed.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the working directory; the target folder must already exist or opening
        // the stream throws.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
