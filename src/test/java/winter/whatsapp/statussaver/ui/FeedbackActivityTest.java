/*
 * Checks that the feedback screen enables submit only while the text box holds text. Submitting
 * then starts a mail compose intent whose body begins with the typed text and a newline, and a
 * toast appears when no activity can take that intent.
 */
package winter.whatsapp.statussaver.ui;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import winter.whatsapp.statussaver.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Test
    public void submitFollowsTheTextAndSendsMailOrToasts() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText text = feedback.findViewById(R.id.et_feedback);
        Button submit = feedback.findViewById(R.id.bt_submit);
        assertFalse(submit.isEnabled());
        text.setText("Great app");
        assertTrue(submit.isEnabled());
        text.setText("");
        assertFalse(submit.isEnabled());

        text.setText("Great app");
        submit.performClick();
        // Robolectric records started activities instead of launching them, so the mail intent is
        // read back from the shadow.
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Great app\n"));

        // With activity checking on, a start that no registered activity resolves fails, so this
        // second click must end in the submitted toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        submit.performClick();
        assertEquals(feedback.getString(R.string.feedback_submitted_toast), ShadowToast.getTextOfLatestToast());
    }
}
