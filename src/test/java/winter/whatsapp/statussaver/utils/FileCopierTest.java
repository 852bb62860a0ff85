/*
 * Checks that FileCopier.copy reports its outcome as a boolean. Copying a stream to a new file in
 * an existing temp directory returns true and writes all four bytes. A target under a directory
 * that does not exist returns false, and that directory is not created.
 */
package winter.whatsapp.statussaver.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FileCopierTest {
    @Test
    public void copyReportsSuccessAndFailure() throws Exception {
        byte[] data = {1, 2, 3, 4};
        File dir = Files.createTempDirectory("copier").toFile();
        File target = new File(dir, "out.jpg");
        assertTrue(FileCopier.copy(new ByteArrayInputStream(data), target));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        assertFalse(FileCopier.copy(new ByteArrayInputStream(data), new File(dir, "missing/out.jpg")));
        assertFalse(new File(dir, "missing").exists());
    }
}
