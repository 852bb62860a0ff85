/*
 * Static logging front end over android.util.Log, with one shared tag and overloads that take a
 * caller's tag. log and info both write at info level. logException writes the whole stack trace,
 * built by stackTraceOf through a StringWriter, as a single error entry, while describe yields
 * only the class name and message.
 */
package winter.whatsapp.statussaver.utils

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

object Logger {
    private const val TAG = "StatusSaver"

    @JvmStatic
    fun log(msg: String) {
        Log.i(TAG, msg)
    }

    @JvmStatic
    fun debug(msg: String) {
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    @JvmStatic
    fun error(msg: String) {
        Log.e(TAG, msg)
    }

    @JvmStatic
    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    @JvmStatic
    fun logException(e: Throwable) {
        Log.e(TAG, stackTraceOf(e))
    }

    @JvmStatic
    fun describe(e: Throwable): String = e.javaClass.name + ": " + e.message

    @JvmStatic
    fun stackTraceOf(e: Throwable): String {
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
