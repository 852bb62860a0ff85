package winter.whatsapp.statussaver;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
        Field values = RemoteConfig.class.getDeclaredField("values");
        values.setAccessible(true);
        ((Map<String, String>) values.get(null)).put(key, value);
    }

    /** Runs the main looper until the work that Rx hands back to it makes done true (5 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not reached in 5 s");
    }

    /** Writes a small file (its name as content) into dir. */
    public static File write(File dir, String name) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), name.getBytes());
        return f;
    }

    /** Empties the folder (creating it if needed) and returns it. */
    public static File emptyDir(String path) {
        File dir = new File(path);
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
