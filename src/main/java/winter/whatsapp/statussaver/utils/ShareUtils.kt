/*
 * Opens the system share sheet for saved media files or the app's store link, and opens the store
 * page for rating. File paths become content URIs through FileProvider, using a fixed authority
 * and the application context. Read permission on those URIs is granted to whichever app receives
 * the intent. The media methods catch every exception and only print it, so a failure shows
 * nothing to the user.
 */
package winter.whatsapp.statussaver.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import winter.whatsapp.statussaver.R
import winter.whatsapp.statussaver.WinterApp

object ShareUtils {
    @JvmStatic
    fun shareMedia(context: Context, path: String?, isImg: Boolean) {
        // A null path makes File throw, and a file outside the provider's configured paths makes
        // getUriForFile throw IllegalArgumentException. Both end in the catch below, and no
        // chooser is shown.
        try {
            val uri = FileProvider.getUriForFile(
                WinterApp.appContext,
                "hot.whatsapp.save.status.saverstatus.fileprovider",
                File(path)
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = if (isImg) "image/*" else "video/*"
                // Without this flag, the chosen app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra(Intent.EXTRA_STREAM, uri)
            }
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.action_share)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun shareMediaToPackage(context: Context, path: String?, isImg: Boolean, pkg: String) {
        try {
            val uri = FileProvider.getUriForFile(
                WinterApp.appContext,
                "hot.whatsapp.save.status.saverstatus.fileprovider",
                File(path)
            )
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                // Limits the intent to targets in pkg, so the chooser offers only that app's share
                // activities.
                setPackage(pkg)
                type = if (isImg) "image/*" else "video/*"
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                putExtra(Intent.EXTRA_STREAM, uri)
            }
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.action_share)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    @JvmStatic
    fun shareMultiple(context: Context, pathList: ArrayList<String>) {
        try {
            val fileUris = ArrayList<Uri>()
            for (path in pathList) {
                val uri = FileProvider.getUriForFile(
                    WinterApp.appContext,
                    "hot.whatsapp.save.status.saverstatus.fileprovider",
                    File(path)
                )
                fileUris.add(uri)
            }
            // For example, one path gives ACTION_SEND with a single URI extra, while three paths
            // give ACTION_SEND_MULTIPLE with the URI list. An empty list fails at fileUris[0] and
            // is caught.
            val multi = fileUris.size > 1
            val shareIntent = Intent(if (multi) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND).apply {
                // The type is not derived from the files, so it declares any MIME type.
                type = "*/*"
                if (multi)
                    putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
                else
                    putExtra(Intent.EXTRA_STREAM, fileUris[0])
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.action_share)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike the media methods, this has no try, so an exception from startActivity reaches the
     * caller.
     */
    fun shareApp(context: Context) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        val name = context.resources.getString(R.string.app_name)
        intent.putExtra(Intent.EXTRA_SUBJECT, name)
        val link =
            "https://play.google.com/store/apps/details?id=" + context.packageName + "&referrer=utm_source%3Duser_share"
        // invite_friend_tips is formatted with the app name first and the store link second.
        intent.putExtra(Intent.EXTRA_TEXT, context.resources.getString(R.string.invite_friend_tips, name, link))
        context.startActivity(Intent.createChooser(intent, context.resources.getText(R.string.action_share)))
    }

    fun rateApp(activity: Activity) {
        try {
            val intent =
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
            // When the store app is missing, startActivity throws ActivityNotFoundException and
            // the web page is tried instead. Any other exception is not caught here.
            intent.setPackage("com.android.vending")
            activity.startActivity(intent)
        } catch (ignore: ActivityNotFoundException) {
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)
                )
                activity.startActivity(intent)
            } catch (ignore1: Exception) {
            }
        }
    }
}
