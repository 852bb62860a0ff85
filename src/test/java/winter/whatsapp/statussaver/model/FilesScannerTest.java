/*
 * Runs FilesScanner over a real temporary tree and compares the file names it returns for each
 * fileType; put fixes each file's size and timestamp so emptiness and order are controlled.
 */
package winter.whatsapp.statussaver.model;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FilesScannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void put(File f, int bytes, long modifiedSec) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[bytes]);
        // setLastModified takes milliseconds, so 4000 s becomes 4,000,000 ms.
        f.setLastModified(modifiedSec * 1000);
    }

    private static List<String> names(List<String> roots, int fileType) {
        List<String> out = new ArrayList<>();
        // blockingGet holds the test thread until the scan's result arrives, so no looper draining
        // is needed; getInstance gets its own copy of the roots.
        for (FilesInfo f : FilesScanner.getInstance(new ArrayList<>(roots)).loadFiles(fileType).blockingGet()) {
            out.add(f.fileName);
        }
        return out;
    }

    @Test
    public void typeFilterWalksNestedFoldersAndSkipsEmptyMissingAndNonMedia() throws Exception {
        File root = tmp.newFolder(".Statuses");
        put(new File(root, "a.jpg"), 3, 4000);
        put(new File(root, "b.mp4"), 3, 3000);
        put(new File(root, "nested/c.png"), 3, 2000);
        put(new File(root, "empty.jpg"), 0, 5000);
        put(new File(root, "note.txt"), 3, 6000);
        // Besides the folder, the roots hold a path that does not exist and a blank entry, which
        // the scan must skip without failing.
        List<String> roots = Arrays.asList(root.getPath(), root.getPath() + "/missing.jpg", "");
        // Type 0 gives images, 1 videos and 2 both, newest first: a (4000) before b (3000) before
        // c (2000). The zero-byte empty.jpg and note.txt never appear, although they are newer.
        assertEquals(Arrays.asList("a.jpg", "c.png"), names(roots, 0));
        assertEquals(Arrays.asList("b.mp4"), names(roots, 1));
        assertEquals(Arrays.asList("a.jpg", "b.mp4", "c.png"), names(roots, 2));
    }
}
