// Stand-in for the Kotlin Android Extensions synthetic properties of activity_feedback (a compiler
// plugin that does not exist for this Kotlin under Maven): plain look-ups by id.
package kotlinx.android.synthetic.main.activity_feedback

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import winter.whatsapp.statussaver.R

/**
 * Each read calls findViewById; the plugin caches views.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.et_feedback: EditText get() = findViewById(R.id.et_feedback)
val Activity.bt_submit: Button get() = findViewById(R.id.bt_submit)
