/*
 * Checks the main screen's first tab menu: which items show, what each action opens, how the
 * rating dialog routes by stars, and that a pushed update prompt appears only once. The helpers
 * open the activity, select an item on the fragment as a tap would, and press a dialog's positive
 * button. Each helper idles the main looper afterwards so dialogs and started activities are
 * recorded.
 */
package winter.whatsapp.statussaver.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.TestSupport;
import winter.whatsapp.statussaver.utils.AppPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseMenuFragmentTest {
    private static final String STORE = "market://details?id=hot.whatsapp.save.status.saverstatus";
    private MainActivity main;
    private BaseMenuFragment tab;

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab = (BaseMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.frag_content);
        // Idling runs work posted during startup, such as a dialog shown on open, before a test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog click(int item) {
        tab.onOptionsItemSelected(new RoboMenuItem(item));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the last dialog shown, which is the item's own only if selecting it opened one.
        return ShadowDialog.getLatestDialog();
    }

    private Intent positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void menuItemsDoWhatTheySay() {
        open();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_remove_ad).isVisible());
        assertFalse(menu.findItem(R.id.action_multi_account).isVisible());
        assertFalse(menu.findItem(R.id.action_family_apps).isVisible());

        Intent chooser = positive(click(R.id.action_share_app));
        // Sharing goes through a chooser, so the actual send intent sits in the chooser's
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=hot.whatsapp.save.status.saverstatus"));

        assertNotNull(click(R.id.action_how_to_download).findViewById(R.id.ok));
        assertTrue(AppPrefs.getIsShownHelpDialog());

        click(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        assertNotNull(click(R.id.action_remove_ad).findViewById(R.id.purchase_layout));
    }

    @Test
    public void rateUsSendsFiveStarsToTheStoreAndFewerToFeedback() {
        open();
        // Rates 5 then 4 stars: 5 opens the store page and 4 opens FeedbackActivity, so the split
        // lies between them.
        for (int stars = 5; stars >= 4; stars--) {
            Dialog rate = click(R.id.action_rate_us);
            ((RatingBar) rate.findViewById(R.id.rate)).setRating(stars);
            rate.findViewById(R.id.ratenow).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            if (stars == 5) {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertEquals(STORE, next.getDataString());
            } else {
                assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
            }
        }
        assertTrue(AppPrefs.isRateDialogShown());
    }

    @Test
    public void updatePromptOpensOnceForAPushedVersion() throws Exception {
        // With these two values the prompt must appear as the activity opens, and 131 is stored as
        // the version to ignore.
        TestSupport.config("push_update_version", "130");
        TestSupport.config("current_version", "131");
        open();
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.update_dialog_content),
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        assertEquals(131L, AppPrefs.INSTANCE.getIgnoreVersion());
        assertEquals(STORE, positive(update).getDataString());

        // Opening again must add no dialog, so the prompt shows only once for a pushed version.
        int shown = ShadowDialog.getShownDialogs().size();
        open();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
