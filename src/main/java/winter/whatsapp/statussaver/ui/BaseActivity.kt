/*
 * Provides shared behaviour for the app's screens. It hides or handles a remotely configured
 * multi-account menu entry. It turns permission results into onPermissionsGranted or
 * onPermissionsDenied callbacks that subclasses override. It also offers a dialog that starts
 * automatic status saving. Requests made through ensurePermissions all use one request code, and
 * onRequestPermissionsResult handles every result the same way without checking that code.
 */
package winter.whatsapp.statussaver.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.PersistableBundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import winter.whatsapp.statussaver.R
import winter.whatsapp.statussaver.status.StatusService
import winter.whatsapp.statussaver.utils.AnalyticsHelper
import winter.whatsapp.statussaver.utils.AppPrefs
import winter.whatsapp.statussaver.utils.CommonUtils
import winter.whatsapp.statussaver.utils.Logger
import winter.whatsapp.statussaver.utils.RemoteConfig

abstract class BaseActivity : AppCompatActivity() {
    /**
     * Read once when the activity is constructed, so a remote change only reaches activities
     * created afterwards; an empty value hides the menu entry.
     */
    private var multiAccountUrl = RemoteConfig.getString("menu_multi_account_url")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (TextUtils.isEmpty(multiAccountUrl)) {
            val item = menu.findItem(R.id.action_multi_account)
            // findItem returns null unless a subclass has already inflated a menu containing this
            // id, so subclasses must inflate before calling super.
            if (item != null) {
                item.isVisible = false
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_multi_account) {
            AnalyticsHelper.logEvent("menu_go_multi")
            // Execution falls through to super, so this selection is not reported as consumed
            // here.
            CommonUtils.openUrl(this, multiAccountUrl)
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Logger.debug("request callback : $requestCode")
        // A single denied entry triggers onPermissionsDenied and returns early. An empty
        // grantResults array skips the loop entirely and is treated as granted.
        for (result in grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                onPermissionsDenied()
                return
            }
        }
        // super is reached only on the all-granted path.
        onPermissionsGranted()

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Suppress("UNUSED")
    open fun onPermissionsGranted() {

    }

    @Suppress("UNUSED")
    open fun onPermissionsDenied() {

    }

    // Returns whether all permissions are already granted; the request is sent either way.
    protected fun ensurePermissions(perms: Array<String>): Boolean {
        var allGranted = true
        for (permission in perms) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false
                break
            }
        }
        // The answer arrives later in onRequestPermissionsResult; the returned value only reflects
        // the state at the time of this call.
        ActivityCompat.requestPermissions(this, perms, permissionRequestCode)
        return allGranted
    }

    fun showAutoSaveDialog() {
        // Counts how many times this prompt has been shown; the count is incremented before the
        // dialog appears.
        AppPrefs.setPopAutoSave(AppPrefs.getPopAutoSave() + 1)
        // OK sends an explicit ACTION_START_OBSERVE intent to StatusService and saves auto-save as
        // on. "Later" only dismisses the dialog.
        DialogUtils.showDialogWithMessage(this,
                R.string.action_auto_save,
                R.string.auto_save_dialog_content,
                null,
                DialogButton(textResId = R.string.ok, onClick = {
                    val startObserve = Intent(StatusService.ACTION_START_OBSERVE)
                    startObserve.setClass(this, StatusService::class.java)
                    startService(startObserve)
                    AppPrefs.setAutoSave(true)
                }),
                DialogButton(textResId = R.string.later, onClick = {}),
                {})
    }


    companion object {
        /**
         * Public so subclasses can pass this storage read and write pair to ensurePermissions.
         */
        val PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        /**
         * One fixed code is shared by every request and is never compared when results return.
         */
        private var permissionRequestCode = 9999
    }
}
