/*
 * Collects free-text feedback and hands it to an email app. A TextWatcher keeps the submit button
 * enabled only while the field contains text. On submit, the text plus device build details goes
 * into an ACTION_SENDTO mailto intent. If starting that intent fails, the error is logged and a
 * toast is shown. Toolbar setup and up-arrow handling follow the same pattern as the about screen.
 */
package winter.whatsapp.statussaver.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.widget.Toast
import kotlinx.android.synthetic.main.activity_feedback.*
import winter.whatsapp.statussaver.R
import winter.whatsapp.statussaver.utils.Logger

class FeedbackActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_feedback)
        toolbar.title = getString(R.string.feedback)
        toolbar.setTitleTextColor(resources.getColor(R.color.title_text_color))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        et_feedback.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit, so clearing the field disables the button again; its
                // state before the first edit comes from the layout.
                bt_submit.isEnabled = s.toString().isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })


        bt_submit.setOnClickListener {
            val feedback = et_feedback.text.toString() ?: run {
                Toast.makeText(this, resources.getString(R.string.feedback_no_description), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // ACTION_SENDTO with a mailto: URI limits the handlers to email apps; the subject and
            // body are added as extras.
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.data = Uri.parse("mailto:support@mail.example")
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback about Status Saver")
            // The user's text comes first, followed by blank lines and then the version,
            // Build.FINGERPRINT and SDK level.
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    feedback + "\n\n\n\n" + "Additional Info for Debug: " + "\n" + "App version: 1.3.00.0310" + "\n" + "" +
                            "Model info: ${android.os.Build.FINGERPRINT}" + "\n" + "" +
                            "OS Version: ${android.os.Build.VERSION.SDK_INT}" + "\n")
            // startActivity throws when no app can handle mailto:, and catching the exception
            // keeps the screen open.
            try {
                startActivity(emailIntent)
            } catch (e: Exception) {
                Logger.error("Start email activity fail!")
                Toast.makeText(this, resources.getString(R.string.feedback_submitted_toast), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Same up-arrow handling as the about screen: finish and report the event as consumed.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
