/*
 * Keeps a process-wide map from app package name to the status folder to watch, along with the
 * shared folder paths. initialize() must run before instance is read. StatusService builds its
 * observers from this map.
 */
package winter.whatsapp.statussaver.status

import android.os.Environment
import winter.whatsapp.statussaver.utils.AppPrefs
import winter.whatsapp.statussaver.utils.RemoteConfig

class StatusRegistry {

    val observedApps = HashMap<String, ObservedApp>()

    companion object {

        lateinit var instance: StatusRegistry private set

        // Built once from the external storage root when the companion loads. The trailing slash
        // lets callers append file names directly.
        val whatsAppStatusPath = Environment
            .getExternalStorageDirectory().absolutePath +
                "/WhatsApp/Media/.Statuses/"
        val businessStatusPath = Environment
            .getExternalStorageDirectory().absolutePath +
                "/WhatsApp Business/Media/.Statuses/"
        private val gbStatusPath = Environment
            .getExternalStorageDirectory().absolutePath +
                "/GBWhatsApp/Media/.Statuses/"
        // Read once when the companion loads. Later changes to AppPrefs.getStorePath() do not move it.
        val statusFolder = AppPrefs.getStorePath() + "/WhatsAppStatus/"

        fun initialize() {
            instance = StatusRegistry()
            instance.observedApps["com.whatsapp"] =
                ObservedApp(whatsAppStatusPath, "com.whatsapp")
            // The second entry is added only when the remote flag is on, so the map holds one or
            // two entries.
            if (RemoteConfig.getBoolean("conf_support_w4b"))
            instance.observedApps["com.whatsapp.w4b"] =
                ObservedApp(businessStatusPath, "com.whatsapp.w4b")
        }

    }
}
