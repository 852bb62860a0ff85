/*
 * Full-screen pager over status media files, with toolbar actions to save, delete, share or repost
 * the file on screen, plus several ad slots. Files arrive through the companion's shared
 * albumFiles list, which launch fills before starting the activity. onCreate sets up the toolbar,
 * and loadIntentData then wraps each file in a SaverItem and wires the pager. albumFiles, items
 * and currentPos must stay index-aligned: a delete removes the same index from both lists and
 * clamps currentPos. File work runs on the io scheduler, and the UI updates happen back on the
 * main thread.
 */
package winter.whatsapp.statussaver.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdSize
import com.polestar.ad.AdTracker
import com.polestar.ad.AdViewBinder
import com.polestar.ad.AdLoadConfig
import com.polestar.ad.adapters.AdAdapter
import com.polestar.ad.adapters.AdLoadListener
import com.polestar.ad.adapters.FuseAdLoader
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.schedulers.Schedulers
import java.io.File
import winter.whatsapp.statussaver.R
import winter.whatsapp.statussaver.WinterApp
import winter.whatsapp.statussaver.model.FilesInfo
import winter.whatsapp.statussaver.status.StatusRegistry
import winter.whatsapp.statussaver.ui.widget.SavedDialog
import winter.whatsapp.statussaver.utils.AnalyticsHelper
import winter.whatsapp.statussaver.utils.AppPrefs
import winter.whatsapp.statussaver.utils.CommonUtils
import winter.whatsapp.statussaver.utils.Logger
import winter.whatsapp.statussaver.utils.RemoteConfig
import winter.whatsapp.statussaver.utils.ShareUtils

class GalleryActivity : BaseActivity() {
    /**
     * Null until loadIntentData attaches it to the pager, which is why every use goes through ?.
     */
    private var adapter: MediaPagerAdapter? = null
    /**
     * Page to open on, read from the extras; loadIntentData also copies it into currentPos.
     */
    private var startPos = 0
    /**
     * Size of albumFiles when the gallery opened, used only for the entry analytics event.
     */
    private var totalCount = 0
    private val items = ArrayList<SaverItem>()
    /**
     * Picks the title string in refreshTitle: 0 and 1 are used as-is, and 2 (the default when the
     * extra is missing) splits further on from. Any other value makes refreshTitle throw.
     */
    private var fileMode = 0
    /**
     * Index of the page on screen, valid for both albumFiles and items. onPageSelected updates it,
     * deleteCurrent clamps it, and every action bounds-checks it.
     */
    private var currentPos = 0
    /**
     * Tag of the screen that opened the gallery. "status_frag" enables download and "saved_frag"
     * enables delete.
     */
    private var from: String? = null
    /**
     * Pages selected since the last gallery interstitial was shown. It resets only when an ad is
     * actually shown.
     */
    private var pageCount = 0
    /**
     * Kept from onCreateOptionsMenu so page changes can swap the download icon. It stays null
     * until the menu exists, so those updates are skipped before then.
     */
    private var optionsMenu: Menu? = null
    private var lastAdTime = 0L
    private val pendingIds: MutableList<Int> = ArrayList()
    /**
     * Parsed once, when the activity is constructed, from remote config.
     */
    private var adFreq: ArrayList<Int> = parseAdFreq()
    /**
     * Number of gallery interstitials shown so far, used as the index into adFreq.
     */
    private var adTimes = 0

    /**
     * The same Runnable instance is posted by showNativeAd and removed in onPause, so
     * removeCallbacks can cancel the refresh loop. A refresh posted by a load that ended after
     * onPause ends the loop when it runs; onResume starts it again.
     */
    private val adRefreshTask: Runnable = Runnable {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) loadBottomAd()
    }
    /**
     * Main-looper handler that runs adRefreshTask. onPause cancels it through the same instance.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Page-view thresholds between gallery interstitials, e.g. "3;5;8"; the last one repeats
    private fun parseAdFreq(): ArrayList<Int> {
        val freqList = ArrayList<Int>()
        // Each entry becomes one threshold. With "3;5;8", the first ad comes after 3 selected
        // pages and the second after 5 more. Every later ad comes after 8 more, because pageCount
        // resets whenever an ad is shown.
        for (f in RemoteConfig.getString("conf_gallery_ad_freq").split(";")) {
            freqList.add(f.toInt())
        }
        if(freqList.size == 0) {
            freqList.add(3)
        }
        return freqList
    }

    /**
     * Shows the 1-based position over the current list size inside a string chosen by fileMode;
     * for example, pos 0 with 5 files gives "1/5". Mode 2 uses the saved string for "saved_frag"
     * and the all-status string for anything else.
     */
    private fun refreshTitle(pos: Int) {
        val count = "${pos + 1}/${albumFiles.size}"
        when(fileMode) {
            0 -> {
                findViewById<Toolbar>(R.id.toolbar).setTitle(getString(R.string.pic_status, count))
            }
            1 -> {
                findViewById<Toolbar>(R.id.toolbar).setTitle(getString(R.string.video_status, count))
            }
            2 -> {
                if("saved_frag" == from) {
                    findViewById<Toolbar>(R.id.toolbar).setTitle(getString(R.string.saved_status, count))
                } else {
                    findViewById<Toolbar>(R.id.toolbar).setTitle(getString(R.string.all_status, count))
                }
            }
            else -> throw AssertionError("file mode error")
        }
    }

    /**
     * Must run after setupToolbar has set the layout, because it looks up the pager. Missing
     * extras default to position 0 and file mode 2.
     */
    fun loadIntentData() {
        // These keys must match the ones launch writes.
        from = intent.getStringExtra("hot.whatsapp.save.status.saverstatus.extra_from")
        startPos = intent.getIntExtra("hot.whatsapp.save.status.saverstatus.extra_pos", 0)
        currentPos = startPos
        fileMode = intent.getIntExtra("hot.whatsapp.save.status.saverstatus.extra_file_mode", 2)

        val tapListener = NoOpTapListener
        totalCount = albumFiles.size
        var videoCount = 0
        var businessCount = 0
        // items is built in albumFiles order, so one index addresses both lists; deleteCurrent
        // relies on this.
        for (f in albumFiles) {
            val item = SaverItem(0, f)
            items.add(item)
            if(f.isWhatsAppBusiness) {
                businessCount++
            }
            if(f.isVideo) {
                videoCount++
            }
        }

        val bundle = Bundle()
        // A null from becomes the text "null". The other keys are prefixed with from, so
        // "status_frag" produces keys such as "status_fragcount".
        bundle.putString("from", "" + from)
        bundle.putString(from + "count", "" + totalCount)
        bundle.putString(from + "vcnt", "" + videoCount)
        AnalyticsHelper.logEventWithParams("gallery_enter", bundle)
        // The second event is logged only when at least one file is business-flagged.
        if(businessCount > 0) {
            val bundl = Bundle()
            bundl.putString("count", "" + businessCount)
            AnalyticsHelper.logEventWithParams("gallery_enter_has_w4b", bundl)
        }

        adapter = MediaPagerAdapter(this, items, tapListener)
        findViewById<GalleryViewPager>(R.id.vp_images).setAdapter(adapter)
        findViewById<GalleryViewPager>(R.id.vp_images).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {
                // pauseVideo is called on every scroll callback, so playback stops as soon as a
                // swipe starts.
                adapter?.pauseVideo()
            }

            // Updates the position and title, counts the page toward the interstitial threshold
            // and, for the status screen, refreshes the download icon.
            override fun onPageSelected(i: Int) {
                currentPos = i
                refreshTitle(currentPos)
                pageCount++
                val threshhold = if (adTimes >= adFreq.size) {
                    adFreq.last()
                } else {
                    adFreq[adTimes]
                }
                // If full ads are not allowed or nothing is cached, pageCount keeps growing, so
                // each later page selection tries again.
                if (pageCount >= threshhold) {
                    AnalyticsHelper.logEvent("slot_gallery_interstitial_ad_all")
                    if (WinterApp.canShowFullAd()) {
                        AdTracker.trackSlot("slot_gallery_interstitial_ad")
                        // pageCount and adTimes advance only when a cached ad was shown. The
                        // preload afterwards gives the next threshold a chance to find one.
                        FuseAdLoader.get("slot_gallery_interstitial_ad", this@GalleryActivity).getCachedAd()?.let {
                            it.show()
                            pageCount = 0
                            adTimes++
                            FuseAdLoader.get("slot_gallery_interstitial_ad", this@GalleryActivity).preloadAd(this@GalleryActivity)
                        }
                    }
                }
                // The icon shows whether this page's file already has a same-name, same-length
                // copy in the status folder.
                if(from == "status_frag") {
                    if(isAlreadyDownloaded()) {
                        optionsMenu?.let {
                            it.findItem(R.id.action_download)?.setIcon(ContextCompat.getDrawable(this@GalleryActivity, R.drawable.ic_done_white_24dp))
                        }
                    } else {
                        optionsMenu?.let {
                            it.findItem(R.id.action_download)?.setIcon(ContextCompat.getDrawable(this@GalleryActivity, R.drawable.ic_file_download_white_24dp))
                        }
                    }
                }
            }

            override fun onPageScrollStateChanged(i: Int) {

            }
        })

        // Opens on the position launch passed in; currentPos was already set to it above.
        findViewById<GalleryViewPager>(R.id.vp_images).setCurrentItem(startPos)
    }

    /**
     * Shows the cached back-slot ad, otherwise the slot's fallback ad tagged with this slot name.
     * If neither exists, nothing is shown, but the slot is still tracked.
     */
    private fun showBackInterstitial() {
        AdTracker.trackSlot("slot_gallery_back_interstitial")
        val nAd = FuseAdLoader.get("slot_gallery_back_interstitial", this).getCachedAd()
        if (nAd != null) {
            nAd.show()
        } else {
            FuseAdLoader.get("slot_gallery_back_interstitial", this).getFallbackAd()?.let {
                it.setShowSlot("slot_gallery_back_interstitial")
                it.show()
            }
        }
    }

    /**
     * Sets the layout first, since every later findViewById depends on it. The !! calls rely on
     * setSupportActionBar having just installed the toolbar.
     */
    private fun setupToolbar() {
        setContentView(R.layout.gallery_activity_layout)
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(Color.WHITE)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
    }

    /**
     * Runs on first start and on every return. Reloading the bottom ad here restarts the refresh
     * loop that onPause cancelled.
     */
    override fun onResume() {
        super.onResume()
        refreshTitle(currentPos)
        loadBottomAd()
        preloadSavedDialogAd()

    }

    /**
     * The back ad needs both the remote flag and canShowFullAd.
     */
    private fun shouldShowBackAd(): Boolean {
        return RemoteConfig.getBoolean("conf_gallery_back_ad")
                && WinterApp.canShowFullAd()
    }

    /**
     * True only when full ads cannot be shown, the install is older than the ramp hours and enough
     * time has passed since the last dialog. That interval is the base hours for a stored choice
     * of 0 or -1 and double otherwise; for example, a 24-hour base with choice 1 waits 48 hours.
     */
    private fun shouldShowNoAdDialog(): Boolean {
        if(WinterApp.canShowFullAd()) {
            return false
        }
        // Milliseconds since install; the config hours are multiplied by 3600 * 1000 to compare in
        // milliseconds.
        val installTime =
            System.currentTimeMillis() - CommonUtils.getInstallTime(this, packageName)
        if(installTime < RemoteConfig.getLong("no_ad_dialog_ramp_hour") * 3600 * 1000) {
            Logger.info("before ramp")
            return false
        }
        val choice = AppPrefs.getLastAdFreeDialogChoice()
        val freq = if(choice == 0 || choice == -1) {
            RemoteConfig.getLong("no_ad_dialog_freq_hour")
        } else {
            RemoteConfig.getLong("no_ad_dialog_freq_hour") * 2
        }
        if(System.currentTimeMillis() - AppPrefs.getLastAdFreeDialog()  < freq * 3600 * 1000) {
            Logger.info("freq hit")
            return false
        }

        Logger.info("needAdFreeDialog")
        return true
    }

    /**
     * When files remain, the dialog is due and a reward ad is cached, the ad-free dialog replaces
     * leaving. Otherwise the activity finishes and the back ad may follow. deleteCurrent calls
     * this once the list is empty, and the size check then always leaves.
     */
    override fun onBackPressed() {
        Logger.info("onBackPressed")
        if(albumFiles.size > 0 && shouldShowNoAdDialog() && FuseAdLoader.get("slot_no_ad_reward", this).hasValidCache()) {
            showAdFreeDialog("gallery_pop")
        } else {
            super.onBackPressed()
            if(shouldShowBackAd()) {
                showBackInterstitial()
            }
        }
    }

    /**
     * After the dialog closes, the bottom ad container is hidden if canShowFullAd now returns
     * true.
     */
    fun showAdFreeDialog(from: String) {
        AdFreeDialog(this, NoOpClickListener).show(from).setOnDismissListener {
            if(WinterApp.canShowFullAd()) {
                findViewById<LinearLayout>(R.id.ad_container).visibility = View.GONE
            }
        }
    }

    /**
     * Download acts only for "status_frag" and delete only for "saved_frag". The super result is
     * returned for every item, whether handled here or not.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Mirrors onBackPressed without the file-count check, and here the back ad is shown
            // before finish.
            android.R.id.home -> {
                if(shouldShowNoAdDialog() && FuseAdLoader.get("slot_no_ad_reward", this).hasValidCache()) {
                    showAdFreeDialog("gallery_pop")
                } else {
                    if (shouldShowBackAd()) {
                        showBackInterstitial()
                    }
                    finish()
                }
            }
            R.id.action_download -> {
                if("status_frag" == from) {
                    // The done icon is set right away, before the background copy has finished.
                    saveCurrent()
                    optionsMenu?.let {
                        it.findItem(R.id.action_download)?.setIcon(ContextCompat.getDrawable(this@GalleryActivity, R.drawable.ic_done_white_24dp))
                    }
                    AnalyticsHelper.logEvent("menu_gallery_save")
                }
            }
            R.id.action_delete -> {
                if("saved_frag" == from) {
                    deleteCurrent()
                    AnalyticsHelper.logEvent("menu_gallery_delete")
                }
            }
            R.id.action_share_media -> {
                // The bounds check protects against a list that has shrunk after deletions.
                if(currentPos >=0 && currentPos < albumFiles.size) {
                    val file = albumFiles[currentPos].filePath
                    ShareUtils.shareMedia(
                        this,
                        file,
                        albumFiles[currentPos].isImage
                    )
                    AnalyticsHelper.logEvent("menu_gallery_repost")
                }
            }
            R.id.action_repost_media -> {
                if(currentPos >= 0 && currentPos < albumFiles.size) {
                    val file = albumFiles[currentPos].filePath
                    // Same as the share above, but passes a fixed package name as the last
                    // argument.
                    ShareUtils.shareMediaToPackage(
                        this, file,
                        albumFiles[currentPos].isImage, "com.whatsapp"
                    )
                    AnalyticsHelper.logEvent("menu_gallery_repost_wa")
                }
            }
            R.id.action_remove_ad -> {
                showAdFreeDialog("gallery")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Deletes on the io scheduler, then on the main thread removes pos from albumFiles, items and
     * the pager. It then either leaves when nothing remains or clamps currentPos.
     */
    private fun deleteCurrent() {
        // Position is taken now; the page may change before the delete finishes
        val pos = currentPos
        if (pos >= 0 && pos < albumFiles.size) {
            val file = albumFiles[pos].filePath
            val deleteAction: Action = DeleteFileAction(file)
            Completable.fromAction(deleteAction).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action {
                    override fun run() {
                        try {
                            Toast.makeText(
                                this@GalleryActivity,
                                getString(R.string.delete_toast, 1),
                                Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {}
                        // Both lists must drop the same index to stay aligned. This runs even when
                        // the delete failed, since DeleteFileAction only logs failures.
                        albumFiles.removeAt(pos)
                        items.removeAt(pos)
                        adapter?.let {
                            val vp = findViewById<GalleryViewPager>(R.id.vp_images)
                            it.removeItem(
                                vp,
                                pos,
                                vp.getChildAt(vp.getCurrentItem())
                            )
                        }
                        adapter?.refresh()
                        // Example: deleting pos 2 of 3 files leaves size 2, so currentPos becomes
                        // min(2, 1) = 1.
                        if(albumFiles.size == 0) {
                            onBackPressed()
                        } else {
                            currentPos = Math.min(currentPos, albumFiles.size - 1)
                            refreshTitle(currentPos)
                        }
                    }
                })
        }
    }

    /**
     * Treats the file as saved when it and the same-named file in the status folder both exist
     * with equal length; contents are not compared. An out-of-range currentPos gives false.
     */
    private fun isAlreadyDownloaded(): Boolean {
        if(currentPos >= 0 && currentPos < albumFiles.size) {
            val f = File(albumFiles[currentPos].filePath)
            val saved = File(StatusRegistry.statusFolder + (albumFiles.get(currentPos)
                ).fileName)
            return f.exists() && saved.exists() && f.length() == saved.length()
        }
        return false
    }

    /**
     * Copies the current file into the status folder under its own name on the io scheduler. Back
     * on the main thread, it notifies the media scanner, increments the saved count, and picks
     * what to show.
     */
    private fun saveCurrent() {
        if (currentPos >= 0 && currentPos < albumFiles.size) {
            val file = albumFiles[currentPos].filePath
            // Joined by plain string concatenation, so the result lands inside the folder only if
            // statusFolder ends with a separator.
            val outFile = File(StatusRegistry.statusFolder + (albumFiles.get(currentPos)
                ).fileName)
            val action: Action = SaveFileAction(file, outFile)
            Completable.fromAction(action).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Action {
                    override fun run() {
                        CommonUtils.notifyMediaScanner(this@GalleryActivity, outFile.path)
                        var showToast = true
                        AppPrefs.setFirstStatusSaved(true)
                        AppPrefs.setSavedTimes(AppPrefs.getSavedTimes() + 1)

                        // The auto-save prompt comes first: saved count above the gate, never
                        // popped before, and auto-save off. showToast stays true in that branch,
                        // so the toast also appears.
                        if(AppPrefs.getSavedTimes() > RemoteConfig.getLong("conf_auto_save_gate")
                            && AppPrefs.getPopAutoSave() == 0 && !AppPrefs.isAutoSave()) {
                            showAutoSaveDialog()
                        } else {
                            val freq = RemoteConfig.getLong("conf_gallery_saved_ad_freq")
                            // A freq of 0 turns spacing off. Otherwise the ad waits for freq saves
                            // after the last one; with freq 3 and the last ad at save 4, saves 5
                            // and 6 skip and save 7 may show it.
                            if(freq != 0L && AppPrefs.getSavedTimes() - AppPrefs.getLastSaveAd() < freq) {
                                Logger.info("not show ad " + freq)
                            } else {
                                if (RemoteConfig.getBoolean("conf_status_saved_gallery_native")) {
                                    AdTracker.trackSlot("slot_saved_dialog")
                                    val savedAdSlot = FuseAdLoader.get("slot_saved_dialog", this@GalleryActivity)
                                    // Without a cached ad, the plain toast is shown instead.
                                    if (savedAdSlot.hasValidCache()) {
                                        val dlg = SavedDialog(
                                            this@GalleryActivity,
                                            getString(R.string.gallery_save_toast)
                                        )
                                        dlg.setListener(SaveToastDismissListener(dlg))
                                        // Records the save count at which the ad was shown, which
                                        // is the base for the spacing check above.
                                        AppPrefs.setLastSaveAd(AppPrefs.getSavedTimes())
                                        dlg.show()
                                        showToast = false
                                    }
                                }

                            }
                        }
                        if(showToast) {
                            try {
                                Toast.makeText(
                                    this@GalleryActivity,
                                    getString(R.string.gallery_save_toast), Toast.LENGTH_SHORT
                                ).show()
                            } catch (e: Exception) {}
                        }
                        preloadSavedDialogAd()
                    }
                })
        }
    }

    /**
     * Skipped unless downloads are possible, since download is offered only for "status_frag".
     * With freq 3 and the last ad at save 4, the check gives 3 + 4 - 5 = 2 after save 5 (no load)
     * and 1 after save 6 (load), which is ready for save 7.
     */
    private fun preloadSavedDialogAd() {
        if("saved_frag" != from) {
            val freq = RemoteConfig.getLong("conf_gallery_saved_ad_freq")
            if((freq == 0L || freq + AppPrefs.getLastSaveAd() - (AppPrefs.getSavedTimes())  < 2)
                && RemoteConfig.getBoolean("conf_status_saved_gallery_native")
            ) {
                SavedDialog.loadAd()
            }

        }
    }

    /**
     * Only onAdLoaded acts, passing the ad to showNativeAd, which schedules the next load. An
     * error or no fill leaves the container as it was and ends the refresh loop until the next
     * onResume.
     */
    private fun loadBottomAd() {
        AdTracker.trackSlot("slot_gallery_bottom_ad")
        lastAdTime = 0L

        val config = AdLoadConfig().also {
            it.adCount = 2
            it.timeoutMs = 500
            it.adSources = HashSet()
            it.adSources.add("adm")
            it.adSources.add("fbnative_banner")
            it.adSources.add("mp")
            it.timeoutOnce = 750
        }
        FuseAdLoader.get("slot_gallery_bottom_ad", this)
            .setAdSize(buildAdSize())
            .loadAd(this, config, object : AdLoadListener {
                override fun onAdClicked(nativeAd: AdAdapter?) {
                }

                override fun onAdListLoaded(list: List<AdAdapter>?) {
                }

                override fun onAdLoaded(nativeAd: AdAdapter?) {
                    showNativeAd(nativeAd)
                }

                override fun onAdClosed(nativeAd: AdAdapter?) {
                }

                override fun onRewarded(nativeAd: AdAdapter?) {
                }

                override fun onError(slotId: String?) {
                }

            })

    }

    /**
     * Replaces the container's content with the new ad view bound to these ids, shows the
     * container and schedules adRefreshTask after conf_gallery_ad_refresh milliseconds. A null ad
     * returns before that, so the loop stops.
     */
    private fun showNativeAd(ad: AdAdapter?) {
        if(ad == null) {
            return
        }
        val builder = AdViewBinder.Builder(R.layout.gallery_ad_fb_native_banner)
            .setTitleId(R.id.ad_title)
            .setSubtitleId(R.id.ad_subtitle_text)
            .setIconImageId(R.id.ad_icon_image)
            .setCtaId(R.id.ad_cta_text)
            .setChoicesContainerId(R.id.ad_choices_container)
            .setFlagId(R.id.ad_flag)
        findViewById<LinearLayout>(R.id.ad_container).removeAllViews()
        findViewById<LinearLayout>(R.id.ad_container).addView(ad.getAdView(this,  builder.build()))
        findViewById<LinearLayout>(R.id.ad_container).visibility = View.VISIBLE
        handler.postDelayed(adRefreshTask, RemoteConfig.getLong("conf_gallery_ad_refresh"))
    }

    /**
     * Cancels any pending refresh so no load is scheduled while the activity is away.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(adRefreshTask)
        adapter?.pauseVideo()
    }

    /**
     * Hides download outside "status_frag" and hides delete on it, and hides remove-ad when full
     * ads are allowed. It keeps the menu for later icon swaps and sets the icon for the current
     * page.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.gallery_menu, menu)
        if("status_frag" != from) {
            menu.findItem(R.id.action_download).isVisible = false
        } else {
            menu.findItem(R.id.action_delete)?.let {
                it.isVisible = false
            }
        }
        if(WinterApp.canShowFullAd()) {
            menu.findItem(R.id.action_remove_ad)?.let {
                it.isVisible = false
            }
        }

        optionsMenu = menu
        if(from == "status_frag") {
            if(isAlreadyDownloaded()) {
                menu.findItem(R.id.action_download)?.let {
                    it.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_done_white_24dp))
                }
            } else {
                menu.findItem(R.id.action_download)?.let {
                    it.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_file_download_white_24dp))
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * setupToolbar must precede loadIntentData, which needs the views. Back and reward ads are
     * preloaded only when they could be used and are not already cached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar()
        loadIntentData()
        if(shouldShowBackAd() && !FuseAdLoader.get("slot_gallery_back_interstitial", this).hasValidCache()) {
            FuseAdLoader.get("slot_gallery_back_interstitial", this).preloadAd(this)
        }

        if(shouldShowNoAdDialog() && !FuseAdLoader.get("slot_no_ad_reward", this).hasValidCache()) {
            FuseAdLoader.get("slot_no_ad_reward", this).preloadAd(this)
        }
    }

    companion object {
        /**
         * Carries the file list from launch into the activity instead of the Intent. launch clears
         * it and copies the caller's entries in, so deletions here remove from this list, not the
         * caller's.
         */
        val albumFiles = ArrayList<FilesInfo>()
        /**
         * Does nothing for a null or empty list. Otherwise it writes from, pos and fileMode as
         * extras and replaces albumFiles' contents before starting.
         */
        fun launch(act: Activity, from: String, list: ArrayList<FilesInfo>?, pos: Int, fileMode:Int) {
            if(list.isNullOrEmpty()) {
                return
            }
            val intent = Intent()
            intent.setClass(act, GalleryActivity::class.java)
            intent.putExtra("hot.whatsapp.save.status.saverstatus.extra_from", from)
            intent.putExtra("hot.whatsapp.save.status.saverstatus.extra_pos", pos)
            intent.putExtra("hot.whatsapp.save.status.saverstatus.extra_file_mode", fileMode)
            albumFiles.clear()
            albumFiles.addAll(list)
            act.startActivity(intent)
        }

        /**
         * Screen width converted from pixels to dp, with a height of 100.
         */
        private fun buildAdSize(): AdSize {
            val width: Int = CommonUtils.pxToDp(WinterApp.appContext, CommonUtils.getScreenWidth(WinterApp.appContext).toFloat())
            return AdSize(width, 100)
        }

        /**
         * Preloads the bottom ad with the same size, and the same 2 and 500 as loadBottomAd's
         * config. The gallery interstitial is preloaded only when the rate gate is off or the rate
         * dialog has already been shown.
         */
        fun preloadAds(context:Context) {
            FuseAdLoader.get("slot_gallery_bottom_ad", context)
                .setAdSize(buildAdSize())
                .preloadAd(context, 2, 500, null)

            if(!RemoteConfig.getBoolean("conf_no_full_before_rate") || AppPrefs.isRateDialogShown()) {
                FuseAdLoader.get("slot_gallery_interstitial_ad", context).preloadAd(context)
            }
        }
    }


}
