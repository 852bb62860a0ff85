/*
 * Small file helpers: a stream-to-file copy that reports failure as false, image and video path
 * checks handed to CommonUtils, and a MIME lookup that falls back on those checks.
 */
package winter.whatsapp.statussaver.utils

import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FileCopier {
    /**
     * Copies the stream into target and closes both. Returns false when the copy fails.
     */
    @JvmStatic
    fun copy(input: InputStream, target: File): Boolean {
        return try {
            // input.use closes the source even if opening the target throws; only IOException
            // becomes false, and other exceptions reach the caller.
            input.use { source -> FileOutputStream(target).use { source.copyTo(it) } }
            true
        } catch (e: IOException) {
            Logger.logException(e)
            false
        }
    }

    @JvmStatic
    fun isImagePath(path: String): Boolean = CommonUtils.isImageFile(File(path))

    @JvmStatic
    fun isVideoPath(path: String): Boolean = CommonUtils.isVideoFile(File(path))

    /**
     * type is "pic" or "video"; any other type matches nothing.
     */
    @JvmStatic
    fun matchesType(path: String, type: String): Boolean = when (type) {
        "pic" -> isImagePath(path)
        "video" -> isVideoPath(path)
        else -> false
    }

    @JvmStatic
    fun getMimeType(file: File): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: if (isImagePath(file.path)) "image/*" else "video/*"
}
