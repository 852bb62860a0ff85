/*
 * Hosts two bottom-navigation screens, a status list and a saved album, by swapping one fragment
 * instance of each into the same container and recording the shown one in currentFragment. Both
 * fragments are built once in onCreate, so every later switch from the navigation listener, a new
 * intent or the back key reuses the same objects. The toolbar title and home arrow follow select
 * mode through the public updateToolbar. Permission results from the base class lead either to a
 * fragment permission check and help prompt, or to a dialog whose buttons request the permissions
 * again.
 */
package winter.whatsapp.statussaver.ui

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.polestar.ad.adapters.FuseAdLoader
import kotlinx.android.synthetic.main.activity_main.*
import winter.whatsapp.statussaver.R
import winter.whatsapp.statussaver.WinterApp
import winter.whatsapp.statussaver.ui.widget.ExitConfirmDialog
import winter.whatsapp.statussaver.utils.AnalyticsHelper
import winter.whatsapp.statussaver.utils.AppPrefs
import winter.whatsapp.statussaver.utils.CommonUtils
import winter.whatsapp.statussaver.utils.Logger

class MainActivity : BaseActivity() {

    /**
     * Created once in onCreate and reused for every switch, so fragment state is kept across tab
     * changes.
     */
    private lateinit var statusFragment: StatusFragment
    private lateinit var savedFragment: StatusAlbumFragment
    /**
     * Null until the first show; compared by reference so that showing the same fragment again
     * does not reset the toolbar.
     */
    private var currentFragment: BaseMenuFragment? = null

    /**
     * Returning true lets the bar mark the tapped item selected; any other id returns false and
     * the selection stays unchanged.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_saved -> {
                showSavedFragment()
                AnalyticsHelper.logEvent("navi_save")
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_status -> {
                showStatusFragment()
                return@OnNavigationItemSelectedListener true
            }
        }
        return@OnNavigationItemSelectedListener false
    }


    override fun onResume() {
        super.onResume()

        GalleryActivity.preloadAds(this)
        ExitConfirmDialog.loadAd()
    }

    /**
     * In select mode with 3 items the title is the selected string formatted with 3, and with 0
     * items it is the plain select prompt; the home arrow appears only in select mode.
     */
    fun updateToolbar(selectedItemCount: Int, showCheckBox: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(showCheckBox)
        supportActionBar?.setDisplayShowHomeEnabled(showCheckBox)

        if(!showCheckBox){
            toolbar.title = getString(R.string.app_name)
        } else if (selectedItemCount > 0) {
            toolbar.title = getString(R.string.selected, selectedItemCount)
        } else {
            toolbar.title = getString(R.string.select)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Toolbar

        toolbar.title = getString(R.string.app_name)
        toolbar.setTitleTextColor(resources.getColor(R.color.title_text_color))
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)

        // Navigation
        navigation.setOnNavigationItemSelectedListener(navigationListener)


        // The cached splash ad shows here only when permissions already hold, the launch extra
        // says it came from the splash screen, and the splash check allows it.
        if (ensurePermissions(PERMISSIONS)
                && "from_splash" == intent?.getStringExtra("hot.whatsapp.save.status.saverstatus.extra_from")
                && SplashActivity.shouldShowSplashAd()) {

            // open splash card in main
            val ADSLOT = "slot_splash_ad"
            com.polestar.ad.AdTracker.trackSlot(ADSLOT);
            val adSlot = FuseAdLoader.get(ADSLOT, this)
            // Only an already cached ad is used; with none cached, nothing is shown and the stored
            // splash time is not updated.
            val ad = adSlot.getCachedAd()
            if (ad != null) {
                ad.show()
                AppPrefs.setLastSplashAd(System.currentTimeMillis())
            }
        }

        // show main fragment
        statusFragment = StatusFragment()
        savedFragment = StatusAlbumFragment()

        // Runs after both fragments exist, because initializeFragment may show either one.
        initializeFragment(intent)
    }

    private fun initializeFragment(intent: Intent?) {
        Logger.log("initializeFrag " +  intent?.getStringExtra("hot.whatsapp.save.status.saverstatus.extra_frag"))

        // A null intent, a missing extra or any other value opens the status screen.
        if ("save_frag" == intent?.getStringExtra("hot.whatsapp.save.status.saverstatus.extra_frag")) {
            showSavedFragment()
        } else {
            showStatusFragment()
        }

    }

    override fun onNewIntent(intent: Intent?) {
        // When the running activity receives a new intent, the shown screen is chosen again from
        // that intent's extra.
        initializeFragment(intent)
        super.onNewIntent(intent)
    }



    private fun showStatusFragment() {
        // The replace is committed even when this fragment is already shown; only the toolbar
        // reset and field update are skipped then. Checking the menu item keeps the bar in sync
        // when the switch comes from code instead of a tap.
        supportFragmentManager.beginTransaction().replace(R.id.frag_content, statusFragment).commit()
        if (currentFragment != statusFragment) {
            updateToolbar(0, false)
            currentFragment = statusFragment
        }
        navigation.menu.findItem(R.id.navigation_status).isChecked = true

    }

    private fun showSavedFragment() {
        supportFragmentManager.beginTransaction().replace(R.id.frag_content, savedFragment).commit()
        if (currentFragment != savedFragment) {
            updateToolbar(0, false)
            currentFragment = savedFragment
        }
        navigation.menu.findItem(R.id.navigation_saved).isChecked = true
    }

    /**
     * Permissions are re-checked unless the visible fragment was in select mode, which this leaves.
     */
    override fun onPermissionsGranted() {
        currentFragment?.let {
            if (!it.leaveSelectModeIfVisible()) {
                currentFragment?.checkPermissions()
            }
        }

        // show how to save, if user never shows dialog and install less than 1 day
        if (AppPrefs.getShareDialogCount() == 0
            && !AppPrefs.getIsShownHelpDialog()
            && (System.currentTimeMillis() - CommonUtils.getInstallTime(WinterApp.appContext, WinterApp.appContext.packageName) < DateUtils.DAY_IN_MILLIS)) {
            // The help prompt shows only if no share dialog was counted, help was never shown, and
            // the install is under a day old.
            currentFragment?.showHowToDownload()
        }
    }

    private fun showPermissionDialog() {

        val view = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null, false)

        // Both OK and cancel request the permissions again, so closing the dialog always leads to
        // another request.
        DialogUtils.showDialogWithView(this, R.string.grant_permission,
                view,
            DialogButton(
                textResId = R.string.ok,
                onClick = { ensurePermissions(PERMISSIONS) }
            ),
            null,
            onCancel = {
                ensurePermissions(PERMISSIONS)
            }
        )
    }

    override fun onPermissionsDenied() {
        showPermissionDialog()
    }

    override fun onBackPressed() {
        // The OR short-circuits, so the saved fragment is asked only if the status fragment did
        // not leave select mode.
        if (statusFragment.leaveSelectModeIfVisible() || savedFragment.leaveSelectModeIfVisible()) {
            return
        }

        // From the saved tab, back returns to the status tab instead of leaving.
        if (currentFragment != statusFragment) {
            navigation.menu.findItem(R.id.navigation_status).isChecked = true
            showStatusFragment()
            return
        }

        AnalyticsHelper.logEvent("slot_exit_dialog_all_chance")
        // The exit dialog appears only when the ramp check passes and the exit slot holds a valid
        // cached ad; otherwise back falls through to the default handling below.
        if (ExitConfirmDialog.isRampPassed()) {
            val ADSLOT = "slot_exit_dialog"
            com.polestar.ad.AdTracker.trackSlot(ADSLOT)
            val adSlot = FuseAdLoader.get(ADSLOT, this)
            if (adSlot.hasValidCache()) {
                val exitConfirmDialog = ExitConfirmDialog(this)
                exitConfirmDialog.setListener(object : ExitConfirmDialog.OnExitListener {
                    override fun onExit() {
                        // Confirming exit runs the default back handling; if that throws, the
                        // activity is finished directly.
                        try {
                            super@MainActivity.onBackPressed()
                        } catch (e: Throwable) {
                            finish()
                        }
                    }
                })
                exitConfirmDialog.show()
                return
            }
        }
        super.onBackPressed()
    }
}
