/*
 * Stores the app's settings, counters and timestamps as typed key/value pairs in one private
 * SharedPreferences file. Generic typed getters and setters open the file by name on each call.
 * The named accessors below fix each key, its type and its default, and always pass
 * WinterApp.appContext. Writes use commit, so they are synchronous and report success, while reads
 * fall back to the given default when nothing is stored. Four values are read only once, when the
 * object is created, and are then served from fields.
 */
package winter.whatsapp.statussaver.utils

import android.content.Context
import android.os.Environment
import winter.whatsapp.statussaver.WinterApp

/**
 * Every value lives in one private preferences file. A key must always be read with the type it
 * was written with, because SharedPreferences throws ClassCastException on a mismatch. The first
 * access to this object reads several keys through WinterApp.appContext, so that context
 * must be usable before any call here.
 */
object AppPrefs {
    /**
     * Every accessor opens the file with this name, so changing it would leave all values already
     * stored under the old name unread.
     */
    private var prefFileName: String = "pref_status_saver"

    @JvmStatic
    @JvmOverloads
    fun getString(context: Context?, key: String, def: String? = null): String? =
        context?.getSharedPreferences(prefFileName, Context.MODE_PRIVATE)?.getString(key, def) ?: def

    /**
     * Private, so outside code writes ints only through the named setters. commit writes on the
     * calling thread and returns false if the write failed, a result that every setter here
     * discards.
     */
    private fun setInt(context: Context, key: String, value: Int): Boolean = context.run {
        getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
            .edit()
            .putInt(key, value)
            .commit()
    }

    /**
     * Unlike getLong and getBoolean, this takes a non-null context, so it has no fallback for a
     * missing context.
     */
    fun getInt(context: Context, key: String, def: Int): Int =  context.run {
        getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
            .getInt(key, def)
    }

    fun putLong(context: Context, key: String, value: Long): Boolean = context.run {
        getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
            .edit()
            .putLong(key, value)
            .commit()
    }

    /**
     * A null context returns def instead of reaching getSharedPreferences.
     */
    fun getLong(context: Context?, key: String, def: Long): Long =
        context?.run {
            getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
                .getLong(key, def)
        } ?: def

    fun putBoolean(context: Context, key: String, value: Boolean): Boolean = context.run {
        getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(key, value)
            .commit()
    }


    fun getBoolean(context: Context?, key: String, def: Boolean): Boolean =
        context?.run {
            getSharedPreferences(prefFileName, Context.MODE_PRIVATE)
                .getBoolean(key, def)
        } ?: def

    fun setAutoSave(enable: Boolean) {
        putBoolean(WinterApp.appContext, "auto_save", enable)
    }

    fun isAutoSave(): Boolean = getBoolean(WinterApp.appContext, "auto_save", false)

    fun setShareDialogCount(cnt: Int) {
        setInt(WinterApp.appContext, "share_dialog_cnt", cnt)
    }

    fun getShareDialogCount(): Int = getInt(WinterApp.appContext, "share_dialog_cnt", 0)

    fun setPopAutoSave(cnt: Int) {
        setInt(WinterApp.appContext, "pop_auto_save", cnt)
    }

    fun getPopAutoSave(): Int = getInt(WinterApp.appContext, "pop_auto_save", 0)

    fun setSavedTimes(times: Int) {
        setInt(WinterApp.appContext, "saved_times", times)
    }

    fun getSavedTimes(): Int = getInt(WinterApp.appContext, "saved_times", 0)

    fun setLastSaveAd(times: Int) {
        setInt(WinterApp.appContext, "last_save_ad", times)
    }

    fun getLastSaveAd(): Int = getInt(WinterApp.appContext, "last_save_ad", 0)

    @JvmStatic
    fun getRewardedCount(): Int =
        getInt(WinterApp.appContext, "rewarded_cnt", 0)

    @JvmStatic
    fun setRewardedCount(cnt: Int) {
        setInt(WinterApp.appContext, "rewarded_cnt", cnt)
    }

    /**
     * A value of 0 means no expiry time has been stored.
     */
    @JvmStatic
    fun getNoAdExpireAt(): Long =
        getLong(WinterApp.appContext, "no_ad_expire_at", 0L)

    @JvmStatic
    fun setNoAdExpireAt(cnt: Long) {
        putLong(WinterApp.appContext, "no_ad_expire_at", cnt)
    }

    @JvmStatic
    fun isRateDialogShown(): Boolean {
        return getBoolean(WinterApp.appContext, "rate_dialog_shown", false)
    }

    @JvmStatic
    fun setRateDialogShown(shown: Boolean) {
        putBoolean(WinterApp.appContext, "rate_dialog_shown", shown)
    }

    @JvmStatic
    fun isAdFree(): Boolean {
        return getBoolean(WinterApp.appContext, "ad_free", false)
    }

    @JvmStatic
    fun setAdFree(shown: Boolean) {
        putBoolean(WinterApp.appContext, "ad_free", shown)
    }

    @JvmStatic
    fun isFirstStatusSaved(): Boolean {
        return getBoolean(WinterApp.appContext, "first_status_saved", false)
    }

    @JvmStatic
    fun setFirstStatusSaved(saved: Boolean) {
        putBoolean(WinterApp.appContext, "first_status_saved", saved)
    }

    @JvmStatic
    fun getStorePath(): String? {
        // The default is rebuilt on every call from the external storage root. For example, a root
        // of /storage/emulated/0 gives /storage/emulated/0/StatusSaver/. A stored store_path value
        // replaces it.
        val defPath = Environment.getExternalStorageDirectory().absolutePath + "/StatusSaver/"
        return getString(WinterApp.appContext, "store_path", defPath)
    }

    @JvmStatic
    fun setVideoWizardTime(time: Long) {
        putLong(WinterApp.appContext, "video_player_wizard_time", time)
    }

    @JvmStatic
    fun getVideoWizardTime(): Long = videoWizardTime

    @JvmStatic
    fun setVideoWizardCount(cnt: Int) {
        setInt(WinterApp.appContext, "video_player_wizard_cnt", cnt)
    }

    @JvmStatic
    fun getVideoWizardCount(): Int = videoWizardCount

    @JvmStatic
    fun setVideoNeedWizard(need: Boolean) {
        putBoolean(WinterApp.appContext, "video_player_need_wizard", need)
    }

    @JvmStatic
    fun getVideoNeedWizard(): Boolean = videoNeedWizard

    @JvmStatic
    fun getInstallChannel(): String? = installChannel

    fun getIgnoreVersion():Long =
        getLong(WinterApp.appContext,"ignore_version", 0L)

    fun setIgnoreVersion(version: Long){
        putLong(WinterApp.appContext,"ignore_version", version)
    }

    @JvmStatic
    fun getLastAdFreeDialog(): Long =
        getLong(WinterApp.appContext, "last_ad_free_dialog", 0L)

    @JvmStatic
    fun setLastAdFreeDialog(time: Long) {
        putLong(WinterApp.appContext, "last_ad_free_dialog", time)
    }

    /**
     * The default of -1 tells callers that no choice has been stored yet.
     */
    @JvmStatic
    fun getLastAdFreeDialogChoice(): Int =
        getInt(WinterApp.appContext, "last_ad_free_dialog_choose", -1)

    @JvmStatic
    fun setLastAdFreeDialogChoice(choose: Int) {
        setInt(WinterApp.appContext, "last_ad_free_dialog_choose", choose)
    }

    @JvmStatic
    fun setLastSplashAd(time: Long) {
        putLong(WinterApp.appContext, "last_splash_ad", time)
    }

    @JvmStatic
    fun getLastSplashAd(): Long = getLong(WinterApp.appContext, "last_splash_ad", 0L)

    @JvmStatic
    fun getIsShownHelpDialog(): Boolean {
        return getBoolean(WinterApp.appContext, "shown_help_dialog", false)
    }

    @JvmStatic
    fun setIsShownHelpDialog(shown: Boolean) {
        putBoolean(WinterApp.appContext, "shown_help_dialog", shown)
    }

    /**
     * Kotlin runs an object's property initializers and init blocks in source order. This block
     * therefore runs after prefFileName is initialized and before the cached fields below, so
     * those reads already use this file name.
     */
    init {
        prefFileName = "pref_status_saver"
    }

    // Read once when the object is created; the setters only write the preferences.
    private val videoWizardTime: Long = getLong(WinterApp.appContext, "video_player_wizard_time", 0L)
    private val videoWizardCount: Int = getInt(WinterApp.appContext, "video_player_wizard_cnt", 0)
    private val videoNeedWizard: Boolean =
        getBoolean(WinterApp.appContext, "video_player_need_wizard", false)
    private val installChannel: String? = getString(WinterApp.appContext, "install_channel", null)
}
