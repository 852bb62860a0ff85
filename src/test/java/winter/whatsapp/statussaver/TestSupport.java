/*
 * Static helpers over Robolectric's paused main looper, where queued work runs only when a helper
 * idles it: a reflective config override, a polling wait, a synthetic gesture and small file
 * setup.
 */
package winter.whatsapp.statussaver;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import winter.whatsapp.statussaver.utils.RemoteConfig;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests. Kotlin objects and companions (RemoteConfig, StatusRegistry's folders, the
 * ad stand-in's per-slot cache) live as long as Robolectric's sandbox, across tests; WinterApp
 * re-reads the config defaults at each test's start.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /** Overrides one config value until the next WinterApp start. */
    @SuppressWarnings("unchecked")
    public static void config(String key, String value) throws Exception {
        // get(null) reads the map as a static field of the RemoteConfig object; a renamed field
        // fails here with NoSuchFieldException.
        Field values = RemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(null)).put(key, value);
    }

    /** Runs the main looper until the work that Rx hands back to it makes done true (5 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition is tested right after each drain, so work already queued passes without
        // sleeping; 100 rounds of 50 ms make the 5 s limit.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in 5 s");
    }

    /**
     * A finger drag from (x0, y0) to (x1, y1) in v's coordinates, sent through the activity's
     * window as a user's touch is; with equal points it is a tap.
     */
    public static void drag(Activity a, View v, float x0, float y0, float x1, float y1) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // a frame lays the views out
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++) {   // down, four moves, up
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // f runs 0, 1/4, 1/2, 3/4, 1, 1. A drag from (0, 0) to (100, 0) therefore sends x = 0,
            // 25, 50, 75, 100, 100 plus the view's offset, and the up event lands on the end
            // point.
            float f = Math.min(i, 4) / 4f;
            // Every event shares downTime t and they are 10 ms apart, 50 ms in all; adding the
            // view's window position turns v's coordinates into the decor view's.
            a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action,
                    at[0] + x0 + (x1 - x0) * f, at[1] + y0 + (y1 - y0) * f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes a small file (its name as content) into dir. */
    public static File write(File dir, String name) throws IOException {
        File f = new File(dir, name);
        // Files.write truncates an existing file of that name before writing.
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    /** Empties the folder (creating it if needed) and returns it. */
    public static File emptyDir(String path) {
        File dir = new File(path);
        // Only direct children are removed, since File.delete leaves a non-empty subfolder in
        // place; a missing folder lists as null and is then created.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        dir.mkdirs();
        return dir;
    }
}
