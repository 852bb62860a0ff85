// Stand-in for the Kotlin Android Extensions synthetic properties of activity_about (a compiler
// plugin that does not exist for this Kotlin under Maven): plain look-ups by id.
package kotlinx.android.synthetic.main.activity_about

import android.app.Activity
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import winter.whatsapp.statussaver.R

/**
 * Uncached lookup each read; the plugin caches.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.terms_txt: TextView get() = findViewById(R.id.terms_txt)
