/*
 * An Application subclass that starts process-wide services and holds the ad-gating rules the ad
 * library consults. onCreate stores the application context in the companion before analytics,
 * crash reporting, remote config, the status registry, ads and billing start, so later steps can
 * read appContext. lastAdTime is written by the impression listener for full-screen sources and
 * read by canShowFullAd to space such ads by a remotely configured interval. Ad events go to
 * analytics under names derived from the slot.
 */
package winter.whatsapp.statussaver

import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import com.facebook.ads.AudienceNetworkAds
import com.google.firebase.FirebaseApp
import com.polestar.ad.AdEventListener
import com.polestar.ad.AdSource
import com.polestar.ad.AdTracker
import com.polestar.ad.MediationConfig
import com.polestar.ad.core.AdManager
import com.polestar.task.config.TaskConfig
import winter.whatsapp.statussaver.billing.BillingManager
import winter.whatsapp.statussaver.status.StatusRegistry
import winter.whatsapp.statussaver.utils.AnalyticsHelper
import winter.whatsapp.statussaver.utils.AppPrefs
import winter.whatsapp.statussaver.utils.CommonUtils
import winter.whatsapp.statussaver.utils.Logger
import winter.whatsapp.statussaver.utils.RemoteConfig
import winter.whatsapp.statussaver.utils.RewardInfoFetcher

class WinterApp : MultiDexApplication(){
    override fun onCreate() {
        super.onCreate()
        // Compat vector loading from resources is switched on only for KitKat and older.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
        // Must be set before AnalyticsHelper.initialize and initBugly, which both receive
        // appContext.
        appContext = this
        FirebaseApp.initializeApp(this)
        AudienceNetworkAds.initialize(this)
        AnalyticsHelper.initialize(appContext)
        initBugly(appContext)
        // RemoteConfig is initialised before initAds, which reads several of its keys.
        RemoteConfig.init()
        StatusRegistry.initialize()
        initAds()
        BillingManager.init()
    }
    private fun initBugly(context:Context) {
        val channel = CommonUtils.getMetaDataValue(context, "CHANNEL_NAME")
        // Any channel other than exactly "develop", including null, counts as release. For
        // example, a channel of "store" gives true.
        AppConfig.IS_RELEASE_VERSION = !"develop".equals(channel)
        Logger.log("IS_RELEASE_VERSION: ${AppConfig.IS_RELEASE_VERSION}")
        Logger.log(
            "versioncode: " + CommonUtils.getVersionCode(context) + ", versionName:" + CommonUtils.getVersionName(
                context
            )
        )

        // 第三个参数为SDK调试模式开关
        val strategy =
            com.tencent.bugly.crashreport.CrashReport.UserStrategy(context)
        var installChannel= AppPrefs.getInstallChannel();
        // The stored install channel takes priority; the manifest channel is used only when it is
        // null.
        strategy.setAppChannel(installChannel ?: channel);
        com.tencent.bugly.crashreport.CrashReport.initCrashReport(
            context,
            "YOUR_BUGLY_APP_ID",
            !AppConfig.IS_RELEASE_VERSION,
            strategy
        )
        Logger.log("bugly channel: $channel referrer: $installChannel")
        com.tencent.bugly.crashreport.CrashReport.closeCrashReport()
    }

    companion object{
        /**
         * Epoch milliseconds of the last full-screen impression. It stays at zero until the first
         * one, so the interval check in canShowFullAd then compares against the whole current
         * time.
         */
        var lastAdTime : Long = 0
        @JvmStatic
        lateinit var appContext :Context
        /**
         * Returns true when the ad-free preference is set. Otherwise a slot containing "reward"
         * gives false. Any other slot gives true only while the no-ad expiry is later than now; an
         * expiry of 0 gives false.
         */
        fun canShowAd(slot: String): Boolean {
            if(AppPrefs.isAdFree()){
                return true;
            }
            if (slot.contains("reward")){
                return false;
            }
            return AppPrefs.getNoAdExpireAt() > System.currentTimeMillis();
        }
        @JvmStatic
        fun canShowFullAd() :Boolean{
            // Returns false whenever isAdAllowedDefault is true. Otherwise it needs at least
            // conf_full_ad_min_interval milliseconds since lastAdTime. With an interval of 60000
            // and a last impression 30000 ms ago, the result is false.
            if (isAdAllowedDefault()){
               return false;
            }
            if (System.currentTimeMillis() - lastAdTime < RemoteConfig.getLong("conf_full_ad_min_interval")){
                return false;
            }
            // With this flag on, full-screen ads also wait until the rate dialog has been shown
            // once.
            if (RemoteConfig.getBoolean("conf_no_full_before_rate")){
                if (!AppPrefs.isRateDialogShown()){
                    return false;
                }
            }
            return true
        }
        fun isAdAllowedDefault() :Boolean{
            // An empty slot never contains "reward", so only the ad-free and expiry checks decide
            // here.
            return canShowAd("");
        }
    }
    private fun initAds(){
        AdManager.backFillEnabled = (RemoteConfig.getBoolean("conf_ad_back_fill"));
        val mediationBuilder = MediationConfig.Builder()
            .setAppKey("YOUR_AD_APP_KEY")
            .setAdmobAppId("YOUR_ADMOB_APP_ID")

        // The frequency limit is read as a Long and narrowed to Int.
        mediationBuilder.setFrequency(RemoteConfig.getString("conf_freq"), RemoteConfig.getLong("conf_freq_control").toInt())
        // The ad library asks this callback whether a slot may show, via canShowAd, and which
        // sources it uses, via remote config.
        AdManager.init(object: AdManager.Callback{
            override fun shouldShowAd(slot: String): Boolean {
               return canShowAd(slot)
            }

            override fun getAds(slot: String): List<AdSource>? {
                return RemoteConfig.getAdSources(slot)
            }

        }, appContext, mediationBuilder.build())
        TaskConfig.enabled = true;
        TaskConfig.debug = false;
        RewardInfoFetcher.getInstance(this).fetch();
        AdTracker.setEventListener(object: AdEventListener{
            override fun onAdEvent(slot: String, event: String) {
               var bundle = Bundle()
                bundle.putString("event", event)
                // The suffix is appended before the replacements, so slot "home_interstitial"
                // becomes "home_full_event" and "banner" becomes "bnr" anywhere in the name.
                AnalyticsHelper.logEventWithParams((slot + "_event").replace("interstitial", "full").replace("banner", "bnr"),
                    bundle);
            }

            override fun onAdClick(slot: String, source: String, id: String) {
                var bundle = Bundle()
                bundle.putString("slot", slot)
                // Slot, source and id are joined with "@" into one detail string.
                bundle.putString("detail", slot+"@"+source+"@"+id)
                AnalyticsHelper.logEventWithParams("app_ad_click", bundle);
            }

            override fun onAdChance(slot: String) {
                AnalyticsHelper.logEventWithParams((slot + "_chance").replace("interstitial", "full").replace("banner", "bnr"),
                    null);
            }

            override fun onAdImpression(slot: String, source: String, id: String) {
                // Only full-screen sources refresh lastAdTime, so banner impressions never delay
                // the next full-screen ad.
                if (AdManager.fullScreenAdSources.contains(source)){
                    lastAdTime = System.currentTimeMillis();
                }
                var bundle = Bundle()
                bundle.putString("detail", id)
                AnalyticsHelper.logEventWithParams((slot + "_imp_"+source).replace("interstitial", "full").replace("banner", "bnr"),
                    bundle);
            }

        })

    }

}
