/*
 * Keeps one FirebaseAnalytics instance for the process. initialize must run before either log
 * method, which otherwise throws NullPointerException.
 */
package winter.whatsapp.statussaver.utils

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsHelper {
    private var analytics: FirebaseAnalytics? = null
    fun initialize(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)
    }

    @JvmStatic
    fun logEvent(name: String) {
        analytics!!.logEvent(name, null)
    }

    @JvmStatic
    fun logEventWithParams(name: String, bundle: Bundle?) {
        // A null bundle logs the event with no parameters.
        analytics!!.logEvent(name, bundle)
    }
}
