/*
 * Copies a source file to a target file when run as an RxJava Action off the main thread. It
 * ensures the status folder exists, checks that the source is readable, then passes a new input
 * stream to FileCopier.copy. A failure at any of these steps is logged and returns without
 * throwing.
 */
package winter.whatsapp.statussaver.ui

import io.reactivex.functions.Action
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import winter.whatsapp.statussaver.status.StatusRegistry
import winter.whatsapp.statussaver.utils.FileCopier
import winter.whatsapp.statussaver.utils.Logger

class SaveFileAction(private val sourcePath: String, private val target: File) : Action {
    @Throws(FileNotFoundException::class)
    override fun run() {
        // Creates StatusRegistry.statusFolder, not the target's own parent; callers place the
        // target inside that folder.
        val folder = File(StatusRegistry.statusFolder)
        if(!folder.exists()) {
            if(!folder.mkdirs()) {
                Logger.error("faile to create: " + StatusRegistry.statusFolder)
                return
            }
        }

        val source = File(sourcePath)

        if(!source.exists() || !source.canRead()) {
            Logger.error("faile to read: " + sourcePath)
            return
        }
        // FileInputStream can still throw the declared FileNotFoundException if the source
        // vanishes after the check, which ends the Completable with an error.
        if(!FileCopier.copy(FileInputStream(sourcePath), target)) {
            Logger.error("copy failed from " + sourcePath + " to " + StatusRegistry.statusFolder)
        }
    }

}
