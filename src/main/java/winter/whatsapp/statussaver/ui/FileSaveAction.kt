/*
 * Copies each chosen status file into the status folder. saveSelected runs it as an RxJava Action
 * on an io thread. It creates the folder first and skips sources that no longer exist. A failed
 * copy is logged rather than thrown, so the remaining files are still copied.
 */
package winter.whatsapp.statussaver.ui

import io.reactivex.functions.Action
import java.io.File
import java.io.FileInputStream

import winter.whatsapp.statussaver.model.FilesInfo
import winter.whatsapp.statussaver.status.StatusRegistry
import winter.whatsapp.statussaver.utils.FileCopier
import winter.whatsapp.statussaver.utils.Logger

class FileSaveAction(private val files: ArrayList<FilesInfo>) : Action {

    override fun run() {
        val file = File(StatusRegistry.statusFolder)
        if (!file.exists()) {
            // A failed mkdirs is only logged, and the copy loop below still runs.
            if (!file.mkdirs()) {
                Logger.error("faile to create: " + StatusRegistry.statusFolder)
            }
        }
        for (f in files) {
            Logger.debug("save "+f.filePath)
            if (File(f.filePath).exists()) {
                val inputStream = FileInputStream(f.filePath)
                val dst = File(StatusRegistry.statusFolder + f.fileName)
                val success = FileCopier.copy(inputStream, dst)
                if (!success) {
                    Logger.error("copy failed from " + f.filePath + " to "+ StatusRegistry.statusFolder)
                }
            }
        }
    }
}
