/*
 * Runs as a foreground service that watches each registered app's status folder and copies every
 * new image or video into the store folder. onCreate builds one StatusObserver per registry entry
 * and registers a receiver that adds or drops observers as those apps are installed or removed.
 * Start and stop intents attach or detach this service as listener and show or remove the ongoing
 * notification. Each detected file is copied on an IO thread and then recorded on the main thread.
 * A debounced main-looper message then refreshes the notification with the count of files saved
 * since the last refresh.
 */
package winter.whatsapp.statussaver.status

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import androidx.core.app.NotificationCompat
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileInputStream
import winter.whatsapp.statussaver.R
import winter.whatsapp.statussaver.WinterApp
import winter.whatsapp.statussaver.ui.MainActivity
import winter.whatsapp.statussaver.utils.AnalyticsHelper
import winter.whatsapp.statussaver.utils.AppPrefs
import winter.whatsapp.statussaver.utils.CommonUtils
import winter.whatsapp.statussaver.utils.FileCopier
import winter.whatsapp.statussaver.utils.Logger

class StatusService : Service(), StatusObserver.StatusObserverListener {

    private val tag = "StatusService"

    /**
     * Keyed by package name, matching the registry keys and the names PackageReceiver extracts.
     * The receiver adds and removes entries at runtime.
     */
    private lateinit var observers: HashMap<String, StatusObserver>

    private var handler: Handler? = null
    private val packageReceiver = PackageReceiver()
    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()
        createObservers()
        packageReceiver.service = this
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        filter.addDataScheme("package")
        registerReceiver(packageReceiver, filter)
        // Runs on the main looper, the same thread that fills and clears savedFiles, so the set is
        // not shared across threads. Message 0x01 is the debounced refresh sent by saveFile.
        handler = Handler(Looper.getMainLooper(), Handler.Callback {
            when (it.what) {
                0x01 -> {
                    val bundle = Bundle()
                    // Logs how many distinct paths were saved before showNotification clears the
                    // set.
                    bundle.putInt("number", savedFiles.size)
                    AnalyticsHelper.logEventWithParams("auto_save_files", bundle)
                    showNotification()
                }
            }
            false
        })
    }

    /**
     * Paths saved since the last notification refresh. It is a set, so repeated events for the
     * same file count once.
     */
    private val savedFiles = HashSet<String>()

    private fun showNotification() {
        val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26. The channel is created once and reused on later calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // created channel for Android Oreo
            if (mgr.getNotificationChannel("_auto_save") == null) {
                val channel = NotificationChannel(
                    "_auto_save", getString(R.string.action_auto_save),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                channel.enableVibration(false)
                channel.enableLights(false)
                channel.setSound(null, null)
                channel.description = getString(R.string.auto_save_description)
                channel.setShowBadge(false)
                mgr.createNotificationChannel(channel)
            }
        }
        val intent = Intent()
        intent.setClass(this, MainActivity::class.java)
        val builder = NotificationCompat.Builder(this, "_auto_save")
        // The set is empty when nothing was saved since the last refresh, including on the first
        // call from startObserving.
        if (savedFiles.isEmpty()) {
            builder.setContentText(getString(R.string.notification_content_no_saved))
        } else {
            builder.setContentText(
                getString(R.string.notification_content_saved, savedFiles.size)
            )
            // Only the saved case carries this extra into the activity intent.
            intent.putExtra("hot.whatsapp.save.status.saverstatus.extra_frag", "save_frag")
        }
        builder.setContentTitle(getString(R.string.notification_title)).setOngoing(true)
            .setAutoCancel(false).setSmallIcon(R.drawable.ssaver_small_icon)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        val notification = builder.build()
        notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or
                Notification.FLAG_FOREGROUND_SERVICE
        // Calling startForeground again with the same id replaces the shown notification, which is
        // how each refresh updates the text.
        startForeground(1001, notification)
        // Cleared after showing, so the next count starts from zero. For example, three saves
        // within the debounce window show 3, and the following refresh shows the no-saved text
        // unless more saves arrive.
        savedFiles.clear()
    }

    private fun hideNotification() {
        // Passing true also removes the notification.
        stopForeground(true)
    }

    /**
     * Builds the observers without starting them; watching begins only on ACTION_START_OBSERVE.
     * Requires StatusRegistry.initialize() to have run first.
     */
    private fun createObservers() {
        observers = HashMap()
        for (k in StatusRegistry.instance.observedApps.entries) {
            val v = k.value
            val ob = StatusObserver(v.observePath, this)
            observers[k.key] = ob
        }
    }

    private fun startObserving() {
        for (value in observers.values) {
            value.beginWatching()
            value.addListener(this)
        }
        // Going foreground here makes the system less likely to stop the service while the
        // observers are running.
        showNotification()
    }

    private fun stopObserving() {
        for (value in observers.values) {
            value.endWatching()
            value.removeListener(this)
        }
        hideNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(packageReceiver)
        stopObserving()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.debug(tag, intent.toString())
        when (intent?.action) {
            ACTION_START_OBSERVE -> {
                startObserving()
            }
            ACTION_STOP_OBSERVE -> {
                stopObserving()
            }
            else -> {
                if (!AppPrefs.isAutoSave()) {
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onImageDetected(path: String, name: String) {
        saveFile(path, name)
    }

    override fun onVideoDetected(path: String, name: String) {
        saveFile(path, name)
    }

    /**
     * Adds or drops the observer for a registered package when that app is installed or
     * uninstalled. The service assigns itself to service when it registers this receiver.
     */
    inner class PackageReceiver : BroadcastReceiver() {
        lateinit var service: StatusService
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action == null) return
            var packageName = intent.dataString
            if (packageName?.startsWith("package:") == true) {
                // dataString has the form "package:<name>", and only the name is used as the
                // observers key.
                packageName = packageName.replace("package:".toRegex(), "")
            }
            packageName ?: return
            // An app update sends removed and added broadcasts with EXTRA_REPLACING, so skipping
            // them keeps the existing observer running across the update.
            if (intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                return
            }
            // Packages not in the registry are ignored.
            val registry = StatusRegistry.instance.observedApps[packageName] ?: return
            if (intent.action == Intent.ACTION_PACKAGE_ADDED) {
                val observer = service.observers[packageName]
                // An existing observer is kept, so a repeated add event does not create a second
                // one.
                if (observer == null){
                    val observedApp = StatusRegistry.instance.observedApps[packageName]
                    if (observedApp != null) {
                        val newObserver = StatusObserver(observedApp.observePath,service)
                        service.observers[packageName] = newObserver
                        newObserver.beginWatching()
                        newObserver.addListener(service)
                    }
                }
            } else if (intent.action == Intent.ACTION_PACKAGE_REMOVED) {
                val obj = service.observers[packageName]
                if (obj != null) {
                    // Watching stops and the entry is removed, so a later reinstall creates a
                    // fresh observer.
                    obj.endWatching()
                    service.observers.remove(packageName)
                }
            }
        }

    }

    private fun saveFile(path: String, name: String) {
        Completable.fromAction(object : Action {
            override fun run() {
                // Runs on an IO thread. It makes sure the store folder exists, then copies the
                // file under its own name if the source is still present.
                val file = File(StatusRegistry.statusFolder)
                if (!file.exists()) {
                    if (!file.mkdirs()) {
                        Logger.error("faile to create: " + StatusRegistry.statusFolder)
                    }
                }
                Logger.debug(tag, "save $path")
                if (File(path).exists()) {
                    var result = false
                    try {
                        result = FileCopier.copy(
                            FileInputStream(path),
                            File(StatusRegistry.statusFolder + name)
                        )
                    } catch (ignore: Throwable) {
                    }
                    if (!result) {
                        Logger.error(
                            tag, "copy failed from $path to " +
                                    StatusRegistry.statusFolder
                        )
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Action {
            // Runs on the main thread after the action returns, whether or not the copy succeeded.
            override fun run() {
                savedFiles.add(path)
                AppPrefs.setFirstStatusSaved(true)
                CommonUtils.notifyMediaScanner(
                    WinterApp.appContext,
                    StatusRegistry.statusFolder
                )
                // Debounce: each save resets a 5-second timer, so saves at 0, 2 and 4 seconds
                // produce one refresh at about 9 seconds.
                handler?.removeMessages(0x01)
                handler?.sendEmptyMessageDelayed(0x01, 5000)
            }
        })
    }

    companion object {
        /**
         * Intent actions sent to onStartCommand to begin or end watching.
         */
        const val ACTION_START_OBSERVE =
            "hot.whatsapp.save.status.saverstatus.act_start_observe"
        const val ACTION_STOP_OBSERVE = "hot.whatsapp.save.status.saverstatus.act_stop_observe"
    }
}
