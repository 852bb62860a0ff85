/*
 * Builds and handles the app's options menu and hosts the dialogs the screens share: auto-save,
 * sharing, rating, help, ad removal and the update prompt. Auto-save state lives in AppPrefs, and
 * the menu icon, that flag and the start or stop intents sent to StatusService are brought back
 * into step on each toggle and again on every onResume. Icon updates go through autoSaveItem,
 * which stays null until onCreateOptionsMenu has run, so earlier updates are skipped. Subclasses
 * supply leaveSelectMode, which the home button and leaveSelectModeIfVisible reach, and may
 * override checkPermissions, which onResume calls.
 */
package winter.whatsapp.statussaver.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.tencent.bugly.crashreport.CrashReport

import winter.fivestar.RateDialog
import winter.whatsapp.statussaver.R
import winter.whatsapp.statussaver.WinterApp
import winter.whatsapp.statussaver.status.StatusService
import winter.whatsapp.statussaver.utils.AnalyticsHelper
import winter.whatsapp.statussaver.utils.AppPrefs
import winter.whatsapp.statussaver.utils.CommonUtils
import winter.whatsapp.statussaver.utils.Logger
import winter.whatsapp.statussaver.utils.RemoteConfig
import winter.whatsapp.statussaver.utils.ShareUtils

abstract class BaseMenuFragment : Fragment() {
    /**
     * Null until the menu is created; every write to its icon uses a safe call, so those writes do
     * nothing before then.
     */
    var autoSaveItem: MenuItem?=null
            private set
    /**
     * The base checkPermissions only ever sets this to true and never back to false.
     */
    var permissionsGranted = false
            private set
    val viewMode: Int = 2
    val handler = Handler(Looper.getMainLooper())
    private val premium: Boolean =WinterApp.canShowFullAd()
    /**
     * Read once when the fragment is constructed, so the menu reflects the remote value as it
     * stood at that moment.
     */
    private val familyAppsUrl: String = RemoteConfig.getString("menu_multi_account_url")

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The checkbox icon mirrors the stored auto-save flag, not any state kept by the menu
        // itself.
        autoSaveItem = menu.findItem(R.id.action_auto_save)
        autoSaveItem?.setIcon(
            if (AppPrefs.isAutoSave()) resources.getDrawable(R.drawable.ic_check_box_black_24dp)
            else resources.getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp)
        )
        // Once the user is ad-free, the remove-ad entry is hidden.
        if (AppPrefs.isAdFree()) {
            menu.findItem(R.id.action_remove_ad)?.setVisible(false)
        }
        // An empty URL hides the menu entries rather than offering a dead link.
        if (TextUtils.isEmpty(familyAppsUrl)) {
            menu.findItem(R.id.action_multi_account)?.setVisible(false)
            menu.findItem(R.id.action_family_apps)?.setVisible(false)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Toggles on the stored flag: enabling saves true, sends ACTION_START_OBSERVE and
            // ticks the icon, while disabling saves false, sends ACTION_STOP_OBSERVE and clears
            // it.
            R.id.action_auto_save -> if (!AppPrefs.isAutoSave()) {
                AppPrefs.setAutoSave(true)
                val intent = Intent(StatusService.ACTION_START_OBSERVE)
                // context!! throws if the fragment is no longer attached when the item is tapped.
                intent.setClass(context!!, StatusService::class.java)
                context?.startService(intent)
                autoSaveItem?.icon = resources.getDrawable(R.drawable.ic_check_box_black_24dp)

                AnalyticsHelper.logEvent("menu_auto_save_enable")
            } else {
                AppPrefs.setAutoSave(false)
                val intent = Intent(StatusService.ACTION_STOP_OBSERVE)
                intent.setClass(context!!, StatusService::class.java)
                context?.startService(intent)
                item.icon = resources.getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp)
                AnalyticsHelper.logEvent("menu_auto_save_disable")
            }
            R.id.action_rate_us -> {
                showRateDialog("menu")
            }

            R.id.action_share_app -> {
                shareApp("menu")
                AnalyticsHelper.logEvent("menu_share")
            }
            R.id.action_how_to_download -> {
                showHowToDownload()
                AnalyticsHelper.logEvent("menu_help")
            }
            R.id.action_about -> {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.setClass(activity!!, AboutActivity::class.java)
                activity!!.startActivity(intent)
                AnalyticsHelper.logEvent("menu_about")
            }
            // The home button is used to leave selection mode, and the Boolean result is ignored
            // here.
            android.R.id.home -> this.leaveSelectMode()
            R.id.action_remove_ad -> showRemoveAdDialog()

            R.id.action_family_apps -> {
                AnalyticsHelper.logEvent("menu_go_family_apps")
                Logger.log("Url is $familyAppsUrl")
                CommonUtils.openUrl(context!!, familyAppsUrl)
            }
        }
        // Handled items still return the superclass result, which for Fragment is false by
        // default.
        return super.onOptionsItemSelected(item)
    }

    private fun openFeedback() {
        val intent = Intent(Intent.ACTION_MAIN)
        intent.setClass(activity!!, FeedbackActivity::class.java)
        startActivity(intent)
    }


    fun showAutoSaveDialog() {
        val hostActivity = activity as Activity
        AnalyticsHelper.logEvent("auto_save_dialog")
        // The shown-count is raised before the dialog opens, so it counts showings whatever the
        // user picks.
        AppPrefs.setPopAutoSave(AppPrefs.getPopAutoSave() + 1)
        // Only OK changes state: it starts observing, ticks the icon and saves the flag. Later and
        // dismissal do nothing.
        DialogUtils.showDialogWithMessage(hostActivity, R.string.action_auto_save, R.string.auto_save_dialog_content, null,
            DialogButton(textResId = R.string.ok, onClick = {
                //start service
                val intent = Intent(StatusService.ACTION_START_OBSERVE)
                intent.setClass(hostActivity, StatusService::class.java)
                hostActivity.startService(intent)
                autoSaveItem?.icon = resources.getDrawable(R.drawable.ic_check_box_black_24dp)
                AppPrefs.setAutoSave(true)
                AnalyticsHelper.logEvent("auto_save_dialog_enable")
            }),
            DialogButton(textResId = R.string.later, onClick = {


            }), {

            })


    }


    fun showHowToDownload() {
        // The help dialog is marked as seen as soon as it is requested.
        AppPrefs.setIsShownHelpDialog(true)
        activity?.let {
            DialogUtils.showHelpDialog(it) {

            }
        }
    }

    fun showRemoveAdDialog() {
        activity?.let {
            AdFreeDialog(it) { dialog, which ->

            }.show("album").setOnDismissListener {
                // After the ad-free dialog closes, permissions are rechecked only when
                // canShowFullAd returns true.
                if (WinterApp.canShowFullAd()) {
                    checkPermissions()
                }

            }
        }
    }

    override fun onResume() {
        autoSaveItem?.icon =
            if (AppPrefs.isAutoSave()) resources.getDrawable(R.drawable.ic_check_box_black_24dp)
            else resources.getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp)
        // The start intent is resent on each resume while auto-save is on; any exception from
        // startService goes to the crash reporter instead of failing the resume.
        if (AppPrefs.isAutoSave()) {
            val intent = Intent(StatusService.ACTION_START_OBSERVE)
            intent.setClass(context!!, StatusService::class.java)
            try {
                context?.startService(intent)

            } catch (e: Exception) {
                CrashReport.postCatchedException(e)
            }
        }
        checkPermissions()
        super.onResume()
    }

    fun shareApp(from: String) {
        activity?.let {
            // The share counter rises each time the dialog is shown, even if the user picks Later.
            AppPrefs.setShareDialogCount(AppPrefs.getShareDialogCount() + 1)
            // Share now hands off to ShareUtils and logs an event tagged with the caller's source;
            // Later does nothing.
            DialogUtils.showDialogWithMessage(it, R.string.action_share,
                R.string.invite_friend_content, null,
                DialogButton(
                    color = ContextCompat.getColor(it, R.color.colorAccent),
                    textResId = R.string.share_now,
                    onClick = {
                        ShareUtils.shareApp(it)
                        AnalyticsHelper.logEvent("share_dialog_go_$from")
                    }

                ), DialogButton(
                    color = ContextCompat.getColor(it, R.color.colorPrimaryDark),
                    textResId = R.string.later,
                    onClick = {

                    }
                ), {})
        }


    }

    /**
     * Returns true when the local versionCode is at or below push_update_version and the ignored
     * version is below current_version. For example, local 40, push 42, current 45 and ignore 44
     * gives true. Once showUpdateDialog stores 45, the check 45 < 45 fails, so there is no prompt
     * until current_version rises. Any exception, such as a missing context, gives false.
     */
    protected fun needsUpdate(): Boolean {
        try {
            val ctx = context as Context
            val localVersion = ctx.packageManager.getPackageInfo(
                ctx.packageName,
                0
            ).versionCode

            val pushVersion: Long = RemoteConfig.getLong("push_update_version")
            val shouldUpdateVersion: Long = RemoteConfig.getLong("current_version")
            val ignoreVersion = AppPrefs.getIgnoreVersion()
            Logger.log(
                "local: " + localVersion + " push: " + pushVersion + " latest: " + shouldUpdateVersion
                        + " ignore: " + ignoreVersion
            )
            if (localVersion <= pushVersion && ignoreVersion < shouldUpdateVersion) {
                Logger.log("need update")

                return true
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return false
    }

    protected fun showUpdateDialog(from: String, currentVersion: Long) {
        val hostActivity = activity as Activity
        AnalyticsHelper.logEvent("update_dialog")
        // The version is stored as ignored before the dialog appears, so choosing Later or
        // dismissing the dialog still suppresses the prompt for that version.
        AppPrefs.setIgnoreVersion(currentVersion)
        DialogUtils.showDialogWithMessage(hostActivity, R.string.update_dialog_title, R.string.update_dialog_content, null,
            DialogButton(textResId = R.string.update_now, onClick = {
                val downloadUrl = RemoteConfig.getString("force_update_to")
                if (!TextUtils.isEmpty(downloadUrl)) {
                    // A non-empty force_update_to URL takes priority. Otherwise the store listing
                    // for this app's package is opened.
                    CommonUtils.openUrl(hostActivity, downloadUrl)
                } else {
                    CommonUtils.openPlayStore(hostActivity, hostActivity.packageName)
                }
                AnalyticsHelper.logEvent("update_dialog_go")


            }),
            DialogButton(textResId = R.string.later, onClick = {



            }), {

            })

    }

    protected fun showRateDialog(from : String) {
        activity?.let { hostActivity ->

            RateDialog(hostActivity).show(R.string.beg_slogon,
                object : RateDialog.RateListener {
                    override fun onRated(progress: Int) {
                         // Any rating other than 5 opens the feedback screen. Only a 5 goes on to
                         // the store rating flow.
                         if (progress != 5) {
                            openFeedback()
                        } else {
                            ShareUtils.rateApp(hostActivity)
                             AnalyticsHelper.logEvent("rate_go_from_$from")
                        }
                    }

                    override fun onShown() {


                    }


                    override fun onLater() {


                    }
                })

            // The event is logged and the shown flag saved right after show is called, whatever
            // the user then chooses.
            AnalyticsHelper.logEvent("rate_shown_from_$from")
            AppPrefs.setRateDialogShown(true)
        }

    }

    /**
     * Returns false without touching selection mode unless the fragment is both visible and the
     * user-visible page. Otherwise it returns the subclass's result.
     */
    open fun leaveSelectModeIfVisible(): Boolean {
        // Short-circuit order keeps leaveSelectMode from running while the fragment is hidden or not
        // the user-visible page.
        return isVisible && userVisibleHint && leaveSelectMode()
    }

    /**
     * Each subclass defines how selection mode ends. Its Boolean is passed on by
     * leaveSelectModeIfVisible and discarded by the home button.
     */
    protected abstract fun leaveSelectMode(): Boolean

    open fun checkPermissions() {
        if (hasAllPermissions()) {
            this.permissionsGranted = true
        }
    }

    protected fun hasAllPermissions(): Boolean {
        // Stops at the first permission not granted. A null context makes the comparison differ
        // from PERMISSION_GRANTED, so the result is false. An empty list gives true.
        for (k in BaseActivity.PERMISSIONS) {
            if (context?.checkCallingOrSelfPermission(k) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
