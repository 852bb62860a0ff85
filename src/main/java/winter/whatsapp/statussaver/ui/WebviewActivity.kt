/*
 * Shows one web page in a WebView under a toolbar, with the title and address taken from two
 * extras that the companion start method puts into the launching intent. onCreate reads those
 * extras into fields before building the view, so the toolbar title and the loaded URL both come
 * from them. A progress bar follows the page load and hides at full progress, and the toolbar's
 * home arrow closes the screen.
 */
package winter.whatsapp.statussaver.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import kotlinx.android.synthetic.main.activity_webview.*
import winter.whatsapp.statussaver.R

class WebviewActivity : BaseActivity() {
    /**
     * Null when the extra is absent; the toolbar title is then set to null.
     */
    private var title: String? = null
    /**
     * Null when the extra is absent, in which case no page is loaded.
     */
    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        readIntentExtras()
        setupWebView()
    }

    private fun readIntentExtras() {
        // With a null intent both fields stay null.
        intent?.let {
            title = it.getStringExtra(TITLE_EXTRA)
            url = it.getStringExtra(URL_EXTRA)
        }
    }

    private fun setupWebView() {
        // The layout must be set first, because the toolbar, webview and progressBar references
        // below are looked up in it.
        setContentView(R.layout.activity_webview)

        // Toolbar
        toolbar.title = title
        toolbar.setTitleTextColor(resources.getColor(R.color.title_text_color))
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // webview
        webview?.let {

            it.requestFocus()
            it.settings.javaScriptEnabled = true
            it.settings.builtInZoomControls = true
            it.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            // With the wide viewport and overview mode together, a page first opens zoomed out to
            // fit the screen width.
            it.settings.useWideViewPort = true
            it.settings.loadWithOverviewMode = true
            it.settings.saveFormData = true
            it.settings.domStorageEnabled = true
            it.settings.allowContentAccess = true
            it.settings.allowFileAccess = true

            it.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    if (newProgress == 100) {
                        progressBar.visibility = View.INVISIBLE
                    } else {
                        progressBar.visibility = View.VISIBLE
                        progressBar.setProgress(newProgress)
                    }
                    super.onProgressChanged(view, newProgress)
                }
            }

            it.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // At 40 the bar is visible and filled to 40; only 100 hides it.
                    if (newProgress == 100) {
                        //This will be the time when web has been loaded fully.
                        //page load finish
                        progressBar.visibility = View.INVISIBLE
                    } else {
                        progressBar.visibility = View.VISIBLE
                        progressBar.progress = newProgress
                    }
                    super.onProgressChanged(view, newProgress)
                }
            }

            // This it shadows the outer one, so it is the URL string, not the webview.
            url?.let {
                webview.loadUrl(it)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in setupWebView finishes this screen, returning to whatever started
        // it.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val TITLE_EXTRA = "webview_title"
        private const val URL_EXTRA = "webview_url"

        /**
         * Fills the extras under the private keys that readIntentExtras reads back, so callers
         * need not know the key strings.
         */
        fun start(activity: Activity, title: String, url: String) {
            val intent = Intent(activity, WebviewActivity::class.java)
            intent.putExtra(TITLE_EXTRA, title)
            intent.putExtra(URL_EXTRA, url)
            activity.startActivity(intent)
        }
    }
}
