/*
 * Checks RemoteConfig's fallbacks and its ad source parsing. An unknown key reads as an empty
 * string, 0 or false, a value that is not a number reads as 0 through getLong, and an unknown key
 * gives no ad sources. A value made of source:id pieces joined by ';' yields one AdSource per
 * piece, in order, and a piece with no colon is dropped.
 */
package winter.whatsapp.statussaver.utils;

import com.polestar.ad.AdSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import winter.whatsapp.statussaver.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    @Test
    public void missingKeysReadEmptyAndAdSourcesSkipPiecesWithoutId() throws Exception {
        assertEquals("", RemoteConfig.getString("no_such_key"));
        assertEquals(0L, RemoteConfig.getLong("no_such_key"));
        assertFalse(RemoteConfig.getBoolean("no_such_key"));
        TestSupport.config("conf_not_a_number", "soon");
        assertEquals(0L, RemoteConfig.getLong("conf_not_a_number"));
        assertTrue(RemoteConfig.getAdSources("no_such_key").isEmpty());

        TestSupport.config("slot_test", "adm:ca-app/1;broken;fb:123_456:x");
        List<AdSource> sources = RemoteConfig.getAdSources("slot_test");
        assertEquals(2, sources.size());
        assertEquals("adm ca-app/1", sources.get(0).source + " " + sources.get(0).id);
        // Only the first colon splits a piece, so this id keeps its trailing :x.
        assertEquals("fb 123_456:x", sources.get(1).source + " " + sources.get(1).id);
    }
}
