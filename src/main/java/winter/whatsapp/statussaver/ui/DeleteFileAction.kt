/*
 * Deletes the file at the given path when run. It does nothing if the file is absent and only logs
 * a delete that fails.
 */
package winter.whatsapp.statussaver.ui

import io.reactivex.functions.Action
import java.io.File
import winter.whatsapp.statussaver.utils.Logger

class DeleteFileAction(private val file: String) : Action {
    override fun run() {
        val toDelete = File(file)
        if(toDelete.exists()) {
            if(!toDelete.delete()) {
                Logger.error("delete failed $file")
            }
        }
    }

}
