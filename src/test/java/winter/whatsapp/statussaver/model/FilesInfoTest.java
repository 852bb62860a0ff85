/*
 * Pins down FilesInfo's contract: ordering by modification time alone with the newest first,
 * equality by path alone, and a Parcel round trip that keeps all six constructor fields.
 */
package winter.whatsapp.statussaver.model;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class FilesInfoTest {
    private static FilesInfo info(String path, long size, long modified) {
        // For "/s/old.jpg", lastIndexOf gives 2, so the name is "old.jpg"; a path without a slash
        // gives -1 + 1 = 0 and keeps the whole path. Extension and flag are fixed at "jpg" and 0.
        return new FilesInfo(path.substring(path.lastIndexOf('/') + 1), path, size, modified, "jpg", 0);
    }

    @Test
    public void sortsNewestFirst() {
        FilesInfo old = info("/s/old.jpg", 1, 100);
        FilesInfo mid = info("/s/mid.jpg", 1, 200);
        FilesInfo now = info("/s/new.jpg", 1, 300);
        List<FilesInfo> list = new ArrayList<>(Arrays.asList(mid, old, now));
        Collections.sort(list);
        assertEquals(Arrays.asList(now, mid, old), list);
        // Equal timestamps compare as 0 though name and size differ, so nothing but the time
        // decides the order.
        assertEquals(0, old.compareTo(info("/s/other.jpg", 9, 100)));
    }

    @Test
    public void equalWhenPathsMatch() {
        FilesInfo a = info("/s/a.jpg", 1, 100);
        assertEquals(a, info("/s/a.jpg", 5, 900));
        assertNotEquals(a, info("/t/a.jpg", 1, 100));
        // A String holding the same path is not equal, so equals also checks the type.
        assertNotEquals(a, "/s/a.jpg");
    }

    @Test
    public void parcelRoundTripKeepsEveryField() {
        FilesInfo in = new FilesInfo("b.mp4", "/x/WhatsApp Business/b.mp4", 42, 1234, "mp4", 1);
        Parcel p = Parcel.obtain();
        in.writeToParcel(p, 0);
        // The read position must go back to 0 before the creator reads, or it starts at the end of
        // the written data.
        p.setDataPosition(0);
        FilesInfo out = FilesInfo.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals(Arrays.asList("b.mp4", "/x/WhatsApp Business/b.mp4", 42L, 1234L, "mp4", 1),
                Arrays.asList(out.fileName, out.filePath, out.fileSize, out.lastModified, out.extension, out.businessFlag));
    }
}
