/*
 * Builds the about screen. onCreate installs the toolbar with an up arrow, underlines the
 * disclaimer label and fills in the version text. It also turns two character ranges of the terms
 * string into tappable links that open bundled HTML pages in WebviewActivity. onCheckUpdateClick
 * and onDisclaimerClick take a single View parameter, which is the signature Android's
 * android:onClick layout attribute requires. The up arrow is handled in onOptionsItemSelected by
 * finishing the activity.
 */
package winter.whatsapp.statussaver.ui

import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import kotlinx.android.synthetic.main.activity_about.*
import winter.whatsapp.statussaver.R
import winter.whatsapp.statussaver.utils.CommonUtils
import winter.whatsapp.statussaver.utils.RemoteConfig

class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        toolbar.title = getString(R.string.about)
        toolbar.setTitleTextColor(resources.getColor(R.color.title_text_color))
        // setSupportActionBar must run before supportActionBar is read, or it stays null and the
        // two safe calls below do nothing.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val disclaimer = findViewById<TextView>(R.id.disclaimer_text)
        // Assigning rather than OR-ing makes UNDERLINE_TEXT_FLAG the only flag left on this paint.
        disclaimer.paint.flags = Paint.UNDERLINE_TEXT_FLAG

        val mVersion = findViewById<TextView>(R.id.version_info)
        mVersion.text = getString(R.string.version_info, "1.3.00.0310")

        val terms = SpannableString(getString(R.string.settings_terms_text))
        // The first link covers characters 0 until 16 (end exclusive) of the localized string. The
        // offsets are fixed, so each translation must put its link text there, and setSpan throws
        // if the string is shorter than 16 characters.
        terms.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Runs whenever the span is drawn and replaces the default link color with white
                // while keeping the underline.
                ds.color = resources.getColor(R.color.white)
                ds.isUnderlineText = true
            }

            override fun onClick(view: View) {
                openTermsOfService()
            }
        }, 0, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The second link runs from offset 21 to the end of the string, so characters 16 to 20
        // stay plain text between the two links.
        terms.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.white)
                ds.isUnderlineText = true
            }

            override fun onClick(view: View) {
                openPrivacyPolicy()
            }
        }, 21, terms.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        terms_txt.text = terms
        // Hides the tint LinkMovementMethod paints over a link while it is pressed.
        terms_txt.highlightColor = Color.TRANSPARENT
        // Without this movement method the ClickableSpans are drawn but never receive taps.
        terms_txt.movementMethod = LinkMovementMethod.getInstance()

    }

    fun onCheckUpdateClick(view: View) {
        // A non-empty remote "force_update_to" value takes priority; when it is empty, the store
        // listing for this app's package opens instead.
        val downloadUrl = RemoteConfig.getString("force_update_to")
        if (!TextUtils.isEmpty(downloadUrl)) {
            CommonUtils.openUrl(this, downloadUrl)
        } else {
            CommonUtils.openPlayStore(this, packageName)
        }
    }

    fun onDisclaimerClick(view: View) {
        val inflater = LayoutInflater.from(this)
        // The view is inflated with no parent because the dialog supplies its own container.
        val content = inflater.inflate(R.layout.dialog_disclaimer, null, false)
        DialogUtils.showDialogWithView(this,
                R.string.disclaimer,
                content,
                DialogButton(textResId = R.string.ok, onClick = {}),
                null,
                {})
    }

    private fun openPrivacyPolicy() {
        WebviewActivity.start(this, getString(R.string.privacy_policy), "file:///android_asset/privacy_policy.html")
    }

    private fun openTermsOfService() {
        WebviewActivity.start(this, getString(R.string.terms_of_service), "file:///android_asset/term_of_service.html")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // android.R.id.home is the up arrow enabled in onCreate; returning true marks the event as
        // consumed.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
