/*
 * Checks each gate of WinterApp.canShowFullAd in turn: time since the last full ad, the
 * no-full-before-rate config together with the rate-dialog flag, a pending no-ad expiry, and the
 * ad-free flag. tearDown resets the shared last-ad time so later tests start unblocked.
 */
package winter.whatsapp.statussaver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import winter.whatsapp.statussaver.utils.AppPrefs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WinterAppTest {
    @After
    public void tearDown() {
        WinterApp.Companion.setLastAdTime(0);
    }

    @Test
    public void fullAdsWaitForTheIntervalAndTheRateDialogAndStopWhenAdFree() throws Exception {
        WinterApp.Companion.setLastAdTime(0);
        assertTrue(WinterApp.canShowFullAd());
        // Thirty seconds ago must block and 61 s ago must allow, so the minimum gap lies between
        // them.
        WinterApp.Companion.setLastAdTime(System.currentTimeMillis() - 30_000);
        assertFalse(WinterApp.canShowFullAd());
        WinterApp.Companion.setLastAdTime(System.currentTimeMillis() - 61_000);
        assertTrue(WinterApp.canShowFullAd());

        TestSupport.config("conf_no_full_before_rate", "true");
        assertFalse(WinterApp.canShowFullAd());
        AppPrefs.setRateDialogShown(true);
        assertTrue(WinterApp.canShowFullAd());

        AppPrefs.setNoAdExpireAt(System.currentTimeMillis() + 60_000);
        assertFalse(WinterApp.canShowFullAd());
        AppPrefs.setNoAdExpireAt(0);
        AppPrefs.setAdFree(true);
        assertFalse(WinterApp.canShowFullAd());
    }
}
