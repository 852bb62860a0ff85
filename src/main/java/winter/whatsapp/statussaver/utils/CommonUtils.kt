/*
 * Stateless helpers built on Android system services, the package manager and intents. Each call
 * fetches its service or package data again, so nothing is cached between calls. Most lookups
 * catch their failure and return a fallback, such as 0, null, "0" or the current time, instead of
 * throwing.
 */
package winter.whatsapp.statussaver.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.Window
import android.view.WindowManager

import java.io.File

object CommonUtils {
    @JvmStatic
    fun isNetworkAvailable(ctx: Context): Boolean {
        val manager: ConnectivityManager = ctx.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val ni: android.net.NetworkInfo? = manager.getActiveNetworkInfo()
        // Returns false when there is no active network; otherwise the active network's
        // availability decides.
        return ni != null && ni.isAvailable()
    }

    fun isImageFile(f: File): Boolean {
        val name: String = f.name
        // The suffix match is case-sensitive, so a name such as IMG.JPG returns false.
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".gif") || name.endsWith(".png")
    }

    fun isVideoFile(f: File): Boolean {
        val name: String = f.name
        return name.endsWith(".mp4") || name.endsWith(".avi") || name.endsWith(".mkv") || name.endsWith(".3gp")
    }

    @JvmStatic
    fun dpToPx(context: Context, dp: Float): Int {
        val scale: Float = context.getResources().getDisplayMetrics().density
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
        return (dp * scale + 0.5f).toInt()
    }

    @JvmStatic
    fun pxToDp(context: Context, px: Float): Int {
        val scale: Float = context.getResources().getDisplayMetrics().density
        // The same rounding in the other direction: 100 px at density 3 gives 33.33 + 0.5, which
        // becomes 33.
        return (px / scale + 0.5f).toInt()
    }

    /**
     * Get device screen width.
     *
     * @param context
     * @return device screen width.
     */
    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        val dm = DisplayMetrics()
        // Reads the default display's metrics, so the width follows the current orientation.
        getWindowManager(context).getDefaultDisplay().getMetrics(dm)
        return dm.widthPixels
    }

    private fun getWindowManager(context: Context): WindowManager {
        return context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    @JvmStatic
    fun getMaxVolume(context: Context): Int {
        val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    @JvmStatic
    fun getCurrentVolume(context: Context): Int {
        val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    @JvmStatic
    fun setVolume(context: Context, volume: Int) {
        val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            // Flags 0 shows no volume UI. Any exception is swallowed, and the volume then stays as
            // it was.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun setScreenBrightness(context: Context, screenBrightness: Float) {
        // The context must be an Activity; any other context throws ClassCastException.
        val activity: Activity = context as Activity
        val lp: WindowManager.LayoutParams = activity.getWindow().getAttributes()
        // This changes only this activity's window, not the system brightness setting.
        lp.screenBrightness = screenBrightness
        activity.getWindow().setAttributes(lp)
    }

    /**
     * 获取屏幕亮度
     *
     * @param context
     * @return 值为0--1.0f, 默认返回0
     */
    @JvmStatic
    fun getScreenBrightness(context: Context): Float {
        val window: Window = (context as Activity).getWindow()
        var screenBrightness: Float = window.getAttributes().screenBrightness
        // When the window does not override brightness, the system setting (0 to 255) is scaled
        // into 0 to 1. For example, 128 becomes about 0.50.
        if (screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            try {
                val i: Int = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS)
                screenBrightness = i.toFloat() / 255
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
                return 0f //返回0
            }
        }
        return screenBrightness
    }

    @JvmStatic
    fun getMetaDataValue(context: Context, key: String): String? {
        var value: String? = null
        try {
            val appInfo: ApplicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA)
            if (appInfo != null && appInfo.metaData != null) {
                value = appInfo.metaData.getString(key)
                // A missing string falls back to getInt, which gives 0 for an absent or non-int
                // key. An unknown key therefore returns "0", not null. Null comes back only when
                // the lookup fails or there is no metadata.
                if (value == null) {
                    val intValue: Int = appInfo.metaData.getInt(key)
                    value = intValue.toString()
                }
            }
        } catch (e1: PackageManager.NameNotFoundException) {
            e1.printStackTrace()
        }
        return value
    }

    @JvmStatic
    fun getVersionCode(context: Context): Long {
        try {
            val appInfo: PackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
            // The int versionCode is widened to Long; a failed lookup falls through to return 0.
            return appInfo.versionCode.toLong()
        } catch (e1: PackageManager.NameNotFoundException) {
            e1.printStackTrace()
        }
        return 0
    }

    @JvmStatic
    fun getVersionName(context: Context): String? {
        try {
            val appInfo: PackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
            return appInfo.versionName
        } catch (e1: PackageManager.NameNotFoundException) {
            e1.printStackTrace()
        }
        return null
    }

    //first install time
    @JvmStatic
    fun getInstallTime(context: Context, pkg: String): Long {
        try {
            val packageInfo: PackageInfo = context.getPackageManager().getPackageInfo(pkg, 0)
            // Any failure, such as pkg not being installed, is logged and the current time is
            // returned instead.
            return packageInfo.firstInstallTime
        } catch (e: java.lang.Exception) {
            Logger.log(Logger.describe(e))
        }
        return System.currentTimeMillis()
    }

    fun openPlayStore(context: Context, packageName: String) {
        try {
            val goMarket: Intent = Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=$packageName"))
            goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(goMarket)
        } catch (e: java.lang.Exception) {
            //no google play opened, use web market
            val goMarket: Intent = Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(goMarket)
        }
    }

    fun openUrl(context: Context, url: String) {
        // An empty url is ignored. Unlike openPlayStore, no NEW_TASK flag is added here.
        if (!TextUtils.isEmpty(url)) context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun notifyMediaScanner(context: Context?, filePath: String) {
        // Broadcasts a scan request so the media store indexes the file at filePath; a null
        // context sends nothing.
        val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val contentUri: Uri = Uri.fromFile(File(filePath))
        mediaScanIntent.setData(contentUri)
        context?.sendBroadcast(mediaScanIntent)
    }
}
