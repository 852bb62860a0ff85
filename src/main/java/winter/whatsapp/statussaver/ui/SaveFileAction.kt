package winter.whatsapp.statussaver.ui

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import winter.whatsapp.statussaver.status.StatusRegistry
import winter.whatsapp.statussaver.utils.FileCopier
import winter.whatsapp.statussaver.utils.Logger

/**
 * Every failure is logged and returns normally, so a caller's completion step runs even when
 * nothing was copied. The file can still vanish between the check and the open, which throws
 * FileNotFoundException.
 */
class SaveFileAction(private val sourcePath: String, private val target: File) : io.reactivex.b.a {
    @Throws(FileNotFoundException::class)
    override fun a() {
        val folder = File(StatusRegistry.getBusinessStatusPath())
        if(!folder.exists()) {
            if(!folder.mkdirs()) {
                Logger.error("faile to create: " + StatusRegistry.getBusinessStatusPath())
                return
            }
        }

        val source = File(sourcePath)

        if(!source.exists() || !source.canRead()) {
            Logger.error("faile to read: " + sourcePath)
            return
        }
        if(!FileCopier.copy(FileInputStream(sourcePath), target)) {
            Logger.error("copy failed from " + sourcePath + " to " + StatusRegistry.getBusinessStatusPath())
        }
    }

}
