/*
 * Config lookup backed by one in-memory string map that init fills; reads before init see an empty
 * map. The typed getters parse the stored string on every call. getAdSources splits a slot's
 * string on ";" and each part at its first ":", so "a:1;b;c:d:e" gives (a, 1) and (c, d:e) and
 * drops b.
 */
package winter.whatsapp.statussaver.utils

import com.polestar.ad.AdSource

/**
 * The app's config. No remote fetch service is reachable, so the defaults that ship with the app
 * are the values. A key that is not listed reads as "", 0 or false.
 */
object RemoteConfig {
    /**
     * TestSupport.config writes into this map by reflection under the field name "values", so
     * renaming it breaks the tests' overrides.
     */
    private val values = HashMap<String, String>()

    @JvmStatic
    fun init() {
        // putAll overwrites only the listed keys: running init again restores their defaults but
        // keeps any extra key put into the map meanwhile.
        values.putAll(
            mapOf(
                "conf_support_w4b" to "true",
                "conf_ad_back_fill" to "false",
                "conf_album_cache_first" to "true",
                "conf_album_burst_num" to "1",
                "conf_album_protect_time" to "0",
                "conf_album_backfill_time" to "0",
                "conf_album_default_ad_freq" to "8",
                "conf_prefetch_ads_gate" to "10",
                "conf_status_album_ad_pos" to "3;11;19",
                "conf_save_album_ad_pos" to "3;11;19",
                "conf_save_top_ad" to "1",
                "alum_native_layout" to "1",
                "conf_album_saved_ad_ramp_sec" to "0",
                "conf_album_saved_ad_freq_sec" to "0",
                "conf_status_saved_native" to "true",
                "conf_status_saved_full_ad" to "false",
                "conf_status_saved_gallery_native" to "true",
                "conf_gallery_saved_ad_freq" to "2",
                "conf_gallery_ad_freq" to "3;5;8",
                "conf_gallery_ad_refresh" to "30000",
                "conf_gallery_back_ad" to "true",
                "conf_auto_save_gate" to "3",
                "conf_share_save_gate" to "5",
                "conf_exit_dialog_ramp_sec" to "0",
                "conf_pole_ignore_sec" to "3600",
                "conf_full_ad_min_interval" to "60000",
                "conf_no_full_before_rate" to "false",
                "conf_freq" to "",
                "conf_freq_control" to "0",
                "conf_splash_delay" to "2000",
                "conf_splash_ad_extra_delay" to "1000",
                "conf_splash_ramp_min" to "60",
                "conf_splash_interval_min" to "30",
                "no_ad_dialog_ramp_hour" to "24",
                "no_ad_dialog_freq_hour" to "24",
                "no_ad_reward_hour" to "24",
                "push_update_version" to "0",
                "current_version" to "0",
                "force_update_to" to "",
                "menu_multi_account_url" to ""
            )
        )
    }

    @JvmStatic
    fun getString(key: String): String = values[key] ?: ""

    /**
     * A value that is not a whole number reads as 0, for example "3;11;19" or "1.5".
     */
    @JvmStatic
    fun getLong(key: String): Long = values[key]?.toLongOrNull() ?: 0L

    /**
     * Exact, case-sensitive match: only "true" counts, so "True" or "1" reads false.
     */
    @JvmStatic
    fun getBoolean(key: String): Boolean = values[key] == "true"

    /**
     * A slot's sources are listed under the slot's name as "source:id;source:id".
     */
    @JvmStatic
    fun getAdSources(slot: String): List<AdSource> =
        getString(slot).split(";").filter { it.contains(":") }
            .map { AdSource(it.substringBefore(":"), it.substringAfter(":")) }
}
