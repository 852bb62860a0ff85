/*
 * Drives AboutActivity through its links and buttons and checks where each leads. It covers the
 * version label, the two pages linked from the terms text, the disclaimer dialog, and the update
 * button's target before and after force_update_to is set.
 */
package winter.whatsapp.statussaver.ui;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import winter.whatsapp.statussaver.R;
import winter.whatsapp.statussaver.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private AboutActivity about;

    private String openPage(TextView terms, int at) {
        Spanned text = (Spanned) terms.getText();
        // Fires the ClickableSpan covering the character at offset at, as a tap there would;
        // offset 0 reaches the first link and the last character reaches the second.
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(terms);
        Intent page = shadowOf(about).getNextStartedActivity();
        // The captured intent is replayed into a new WebviewActivity; its toolbar title and the
        // WebView's last loaded address form the returned text.
        WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.webview);
        return ((Toolbar) web.findViewById(R.id.toolbar)).getTitle() + " " + shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void aboutShowsVersionPagesDisclaimerAndUpdate() throws Exception {
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = about.findViewById(R.id.version_info);
        assertEquals("Version 1.3.00.0310", version.getText().toString());

        TextView terms = about.findViewById(R.id.terms_txt);
        assertEquals("Terms of Service file:///android_asset/term_of_service.html", openPage(terms, 0));
        assertEquals("Privacy Policy file:///android_asset/privacy_policy.html", openPage(terms, terms.length() - 1));

        about.findViewById(R.id.disclaimer_text).performClick();
        // The dialog is an AppCompat alert, so its title view carries the AppCompat alertTitle id.
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Disclaimer", title.getText().toString());

        ViewGroup checkUpdate = (ViewGroup) version.getParent();
        // The update button is found as the third child of the version label's parent, so
        // reordering that layout breaks this lookup.
        checkUpdate.getChildAt(2).performClick();
        assertEquals("market://details?id=hot.whatsapp.save.status.saverstatus",
                shadowOf(about).getNextStartedActivity().getDataString());
        // Once the override is set, the same button opens that address instead of the store page.
        TestSupport.config("force_update_to", "https://example.com/statussaver.apk");
        checkUpdate.getChildAt(2).performClick();
        assertEquals("https://example.com/statussaver.apk", shadowOf(about).getNextStartedActivity().getDataString());
    }
}
