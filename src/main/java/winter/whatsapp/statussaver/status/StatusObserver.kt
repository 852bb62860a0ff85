/*
 * Watches one status folder and reports new image and video files to registered listeners. The
 * FileObserver delivers each event on its own thread. The event path is resolved to a file and
 * classified by CommonUtils, then passed to every listener. beginWatching and endWatching start
 * and stop that observer, and listeners can be added or removed at any time.
 */
package winter.whatsapp.statussaver.status

import android.content.Context
import android.os.FileObserver
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import winter.whatsapp.statussaver.utils.CommonUtils
import winter.whatsapp.statussaver.utils.Logger

class StatusObserver(private val mPath: String, private val mContext: Context) {

    /**
     * Copy-on-write, so the observer thread can iterate while other threads add or remove
     * listeners.
     */
    private val listeners = CopyOnWriteArrayList<StatusObserverListener>()

    fun addListener(listener: StatusObserverListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: StatusObserverListener) {
        listeners.remove(listener)
    }

    fun beginWatching() {
        Logger.debug("StatusObserver", "startWatching")
        observer.startWatching()
    }

    fun endWatching() {
        observer.stopWatching()
    }

    interface StatusObserverListener {
        fun onImageDetected(path: String, name: String)

        fun onVideoDetected(path: String, name: String)
    }

    /**
     * Declared before observer because property initializers run in order and the observer's
     * constructor reads this mask. One file can raise several of these events, so listeners may
     * hear about it more than once.
     */
    private val eventMask = FileObserver.CLOSE_WRITE or FileObserver.MOVED_TO or
            FileObserver.CREATE
    private val observer: FileObserver = object :
        FileObserver(mPath, eventMask) {
        // Runs on the FileObserver's thread, so listener callbacks run there too.
        override fun onEvent(event: Int, path: String?) {
            Logger.debug("StatusObserver", "Status $event $path")
            if (path == null) return
            var file = File(path)
            if (!file.exists()) {
                // Event paths are relative to the watched folder, so a name such as abc.jpg is
                // appended to mPath, which ends in a slash for the registry paths.
                file = File(mPath + path)
            }
            if (CommonUtils.isImageFile(file)) {
                for (listener in listeners) {
                    listener.onImageDetected(file.absolutePath, file.name)
                }
            } else if (CommonUtils.isVideoFile(file)) {
                for (listener in listeners) {
                    listener.onVideoDetected(file.absolutePath, file.name)
                }
            }
        }
    }
}
