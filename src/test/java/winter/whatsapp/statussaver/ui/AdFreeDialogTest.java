/*
 * Opens AdFreeDialog on a live activity and checks each way out: the choice code AppPrefs records,
 * whether the dialog closes, and that only a paid purchase sets ad-free. BillingClient.answerPaid
 * switches the billing client to a paid answer. It is reset in finally so later tests see the
 * unpaid default.
 */
package winter.whatsapp.statussaver.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.utils.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdFreeDialogTest {
    private Activity host;

    private Dialog open() {
        return new AdFreeDialog(host, null).show("test");
    }

    @Test
    public void rewardAndUnpaidPurchaseGrantNothingCloseAndCancelAreRecorded() {
        host = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Dialog dialog = open();
        dialog.findViewById(R.id.watch_video_layout).performClick();
        // Codes seen: 0 for watch video, 1 for purchase, 2 for close, 3 for cancel; neither
        // watching nor an unpaid purchase sets ad-free or a no-ad expiry.
        assertEquals(0, AppPrefs.getLastAdFreeDialogChoice());
        dialog.findViewById(R.id.purchase_layout).performClick();
        assertEquals(1, AppPrefs.getLastAdFreeDialogChoice());
        assertFalse(dialog.isShowing());
        assertFalse(AppPrefs.isAdFree());
        assertEquals(0L, AppPrefs.getNoAdExpireAt());

        BillingClient.answerPaid = true;
        try {
            open().findViewById(R.id.purchase_layout).performClick();
        } finally {
            BillingClient.answerPaid = false;
        }
        assertTrue(AppPrefs.isAdFree());

        open().findViewById(R.id.close).performClick();
        assertEquals(2, AppPrefs.getLastAdFreeDialogChoice());
        open().cancel();
        // cancel() delivers its cancel callback through a posted message, so the code is read only
        // after idling the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, AppPrefs.getLastAdFreeDialogChoice());
    }
}
