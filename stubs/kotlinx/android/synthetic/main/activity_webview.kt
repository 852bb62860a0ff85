// Stand-in for the Kotlin Android Extensions synthetic properties of activity_webview (a compiler
// plugin that does not exist for this Kotlin under Maven): plain look-ups by id.
package kotlinx.android.synthetic.main.activity_webview

import android.app.Activity
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import winter.whatsapp.statussaver.R

/**
 * Found anew each read; the plugin caches found views.
 */
val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.webview: WebView get() = findViewById(R.id.webview)
val Activity.progressBar: ProgressBar get() = findViewById(R.id.progressBar)
