/*
 * Shows status files in a two-column grid with ads mixed in, and lets the user select files to
 * save or delete. albumItems holds file items (type 0) and ad items (type 1), while files keeps
 * only the file entries. checkPermissions resets the ad slot state, preloads ads and scans the
 * folders. onItemBound then asks peekNextAdPos whether a slot is near. loadAds inserts each
 * fetched ad at the slot claimed by takeNextAdPos. Save and delete do their file work on an io
 * thread and update the lists on the main thread.
 */
package winter.whatsapp.statussaver.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdSize
import com.polestar.ad.AdLoadConfig
import com.polestar.ad.AdTracker
import com.polestar.ad.adapters.AdAdapter
import com.polestar.ad.adapters.AdLoadListener
import com.polestar.ad.adapters.FuseAdLoader

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File

import winter.whatsapp.statussaver.R
import winter.whatsapp.statussaver.WinterApp
import winter.whatsapp.statussaver.model.FilesInfo
import winter.whatsapp.statussaver.model.FilesScanner
import winter.whatsapp.statussaver.status.StatusRegistry
import winter.whatsapp.statussaver.utils.AnalyticsHelper
import winter.whatsapp.statussaver.utils.AppPrefs
import winter.whatsapp.statussaver.utils.CommonUtils
import winter.whatsapp.statussaver.utils.Logger
import winter.whatsapp.statussaver.utils.RemoteConfig
import winter.whatsapp.statussaver.ui.widget.GridSpacingDecoration
import winter.whatsapp.statussaver.ui.widget.SavedDialog

class StatusFragment : BaseMenuFragment(), ItemEventListener {
    /*
        Maintains logic of grid view
   */

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance in the process. The saved-ad
         * frequency gate therefore survives fragment recreation. A value of 0 means no saved ad
         * has been shown yet.
         */
        private var lastAdTime = 0L

        // accessors used by AdInsertRunnable
        fun getAlbumItems(fragment: StatusFragment): ArrayList<SaverItem> = fragment.albumItems

        fun getAlbumAdapter(fragment: StatusFragment): FilesAdapter = fragment.albumAdapter

        fun peekAdPosOf(fragment: StatusFragment): Int = fragment.peekNextAdPos()

        fun takeAdPosOf(fragment: StatusFragment): Int = fragment.takeNextAdPos()
    }

    /**
     * Grid contents in display order. Each inserted ad shifts the later file items, so a grid
     * position is not an index into files.
     */
    private var albumItems: ArrayList<SaverItem> = ArrayList()
    private var statusDir: String = StatusRegistry.whatsAppStatusPath
    private val adSlotStatus = "slot_status_ad"
    private val adSlotSavedInterstitial = "slot_status_saved_interstitial"
    /**
     * Configured ad slots not yet used, in order; takeNextAdPos removes the head each time. When
     * the list is empty, slots fall back to every conf_album_default_ad_freq items after
     * lastAdPos.
     */
    private var adPositions = ArrayList<Int>()
    /**
     * Grid index of the last inserted ad, or -1 before the first one; checkPermissions resets it
     * together with adPositions.
     */
    private var lastAdPos = -1
    /**
     * Furthest position bound so far, raised only by onItemBound. peekNextAdPos drops any slot
     * more than conf_prefetch_ads_gate beyond it.
     */
    private var currentPos = 0
    private var selectMode = false
    private lateinit var contentView: View
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var albumAdapter: FilesAdapter

    /**
     * Holds only file entries, never ads. Gallery indices therefore count files only; see
     * countFilesBefore.
     */
    private var files: ArrayList<FilesInfo>? = null

    /**
     * Splits the config on ";", in the given order: "4;10;20" gives [4, 10, 20]. Blank pieces are
     * skipped, so an empty config gives an empty list; a non-numeric piece makes parseInt throw
     * NumberFormatException.
     */
    private fun parseAdPositions(): ArrayList<Int> {
        val result = java.util.ArrayList<Int>()
        val s = RemoteConfig.getString("conf_status_album_ad_pos")
        val posList = s.split(";").filter { it.isNotBlank() }
        for (p in posList) {
            result.add(Integer.parseInt(p))
        }
        return result
    }

    /**
     * Runs again after each invalidateOptionsMenu from enterSelectMode and exitSelectMode. clear()
     * removes the previous mode's items before the matching menu is inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        Logger.debug("onCreateOptionsMenu")
        if (selectMode) {
            inflater.inflate(R.menu.staus_fragment_menu_select_mode, menu)
        } else {
            inflater.inflate(R.menu.staus_fragment_menu, menu)
        }
        // setOptionalIconsVisible is an AppCompat MenuBuilder call, so it is made only when the
        // menu is that type; it lets the overflow items show their icons.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }


        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.action_select_all -> {
                if (files != null) {
                    // Selects all when fewer than all files are selected, otherwise deselects all.
                    // With 5 files and 3 selected, 3 < 5 gives selectAll(true); with all 5
                    // selected it gives selectAll(false).
                    albumAdapter.selectAll(albumAdapter.getSelectedCount() < files!!.size)
                    updateActivity()
                }
                AnalyticsHelper.logEvent("menu_save_all")
            }
            R.id.action_download -> {
                // In select mode this button saves the selection and leaves the mode. Outside it,
                // the button only enters select mode, and only when there are files.
                if (selectMode) {
                    saveSelected()
                    exitSelectMode()
                } else {
                    if (files != null && files!!.isNotEmpty()) {
                        enterSelectMode()
                    }
                }
                AnalyticsHelper.logEvent("menu_save")
            }
            R.id.action_delete -> {
                // deleteSelected reads the adapter's selection at this point and does nothing when
                // it is empty.
                deleteSelected()
                if (selectMode) {
                    exitSelectMode()
                }
                AnalyticsHelper.logEvent("menu_status_delete")
            }

        }
        return super.onOptionsItemSelected(item)

    }

    private fun updateActivity() {
        // Casts the host to MainActivity; the toolbar is left alone while the fragment is
        // detached.
        if (activity != null) {
            (activity as MainActivity).updateToolbar(albumAdapter.getSelectedCount(), selectMode)
        }
    }

    private fun enterSelectMode() {
        selectMode = true
        // The items are handed to the adapter again after the mode change. maybeShowSavedAd
        // preloads the ad that saveSelected may show after the save.
        albumAdapter.setSelectionMode(selectMode)
        albumAdapter.setItems(albumItems)
        updateActivity()
        maybeShowSavedAd()
        activity?.invalidateOptionsMenu()
    }

    /**
     * Deletes each selected file on an io thread and collects the grid items whose filePath
     * matches. Back on the main thread it shows a count toast and removes those entries from files
     * and albumItems. A file whose delete fails is logged, and its grid item is still removed.
     */
    private fun deleteSelected() {
        val selected = albumAdapter.getSelectedFiles()
        val selectedFiles = java.util.ArrayList(selected)
        if (selectedFiles.size == 0) {
            return
        }
        val toRemove = ArrayList<SaverItem>()
        // The worker reads this copy, since the main thread may insert ads into albumItems meanwhile.
        val itemsNow = ArrayList(albumItems)
        Completable.fromAction {
            for (f in selectedFiles) {
                val del = File(f.filePath).delete()
                if (!del) {
                    Logger.error("delete failed "+f.filePath)
                }
                for (item in itemsNow) {
                    // Only file items (type 0) carry filesInfo, so ad items are never matched.
                    if (item.type == 0) {
                        val file = item.filesInfo!!
                        if (file.filePath == f.filePath)
                            toRemove.add(item)
                    }
                }
            }
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    try {
                        Toast.makeText(activity!!, activity!!.getString(R.string.delete_toast, selectedFiles.size),
                                Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        // activity may already be detached
                    }

                    // files is null when no scan has produced results yet, hence the safe call.
                    files?.removeAll(selectedFiles)
                    albumItems.removeAll(toRemove)
                    albumAdapter.setItems(albumItems)
                }
    }

    /**
     * Copies the selection on an io thread through FileSaveAction. Back on the main thread it
     * counts the save, notifies the media scanner and may show one follow-up. The count toast
     * appears unless the native SavedDialog, which carries the same text, is shown.
     */
    private fun saveSelected() {
        val selected = albumAdapter.getSelectedFiles()
        val selectedFiles = java.util.ArrayList(selected)
        val selectedCount = selectedFiles.size
        if (selectedFiles.size == 0) {
            return
        }
        val copyAction = FileSaveAction(selectedFiles)
        Completable.fromAction(copyAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {
                    AppPrefs.setFirstStatusSaved(true)
                    AppPrefs.setSavedTimes(AppPrefs.getSavedTimes() + 1)
                    CommonUtils.notifyMediaScanner(WinterApp.appContext, StatusRegistry.statusFolder)
                    var noToast = true
                    // These branches are checked in order and only the first match acts. The
                    // auto-save dialog needs the save count past conf_auto_save_gate, that prompt
                    // never shown, and auto-save off. Otherwise sharing is offered past
                    // conf_share_save_gate if no share dialog has been counted; otherwise an ad
                    // may show. With a gate of 3, the 4th save passes, since 4 > 3.
                    if (AppPrefs.getSavedTimes() > RemoteConfig.getLong("conf_auto_save_gate")
                            && AppPrefs.getPopAutoSave() == 0 && !AppPrefs.isAutoSave()) {
                        showAutoSaveDialog()
                    } else if (AppPrefs.getSavedTimes() > RemoteConfig.getLong("conf_share_save_gate")
                            && AppPrefs.getShareDialogCount() == 0) {
                        shareApp("pop")
                    } else {
                        val ctx = activity
                        if (ctx != null) {
                            // Config values are in seconds, so they are multiplied into
                            // milliseconds; a ramp of 3600 becomes 3,600,000 ms. No ad shows
                            // during the ramp after install or within the frequency window after
                            // the last ad.
                            val rampShowTime = RemoteConfig.getLong("conf_album_saved_ad_ramp_sec") * 1000
                            val freqShowTime = RemoteConfig.getLong("conf_album_saved_ad_freq_sec") * 1000
                            val installPeriod = System.currentTimeMillis() - CommonUtils.getInstallTime(WinterApp.appContext, "hot.whatsapp.save.status.saverstatus")
                            if (installPeriod < rampShowTime || System.currentTimeMillis() - lastAdTime < freqShowTime) {
                                Logger.debug("not show ad to freq "+installPeriod + " " + rampShowTime + " " + freqShowTime)
                            } else if (RemoteConfig.getBoolean("conf_status_saved_native")) {
                                AdTracker.trackSlot("slot_saved_dialog")
                                // The native dialog is shown only when its slot already has a
                                // valid cache; otherwise only the toast appears.
                                if(FuseAdLoader.get("slot_saved_dialog", ctx).hasValidCache()) {
                                    val dialog = SavedDialog(ctx, WinterApp.appContext.getString(R.string.save_toast, selectedCount))
                                    dialog.setListener(DialogDismisser(dialog))
                                    dialog.show()
                                    // Records the save count at which an ad was shown, and
                                    // lastAdTime restarts the frequency window.
                                    AppPrefs.setLastSaveAd(AppPrefs.getSavedTimes())
                                    lastAdTime = System.currentTimeMillis()
                                    noToast = false
                                } else {
                                    noToast = true
                                }

                            } else if (RemoteConfig.getBoolean("conf_status_saved_full_ad") && WinterApp.canShowFullAd()) {
                                AdTracker.trackSlot(adSlotSavedInterstitial)
                                // Uses the cached interstitial, or else the loader's fallback ad.
                                // With neither, no ad shows, and because noToast stays true the
                                // toast still appears.
                                var ad = FuseAdLoader.get(adSlotSavedInterstitial, ctx).getCachedAd()
                                if (ad == null) {
                                    ad = FuseAdLoader.get(adSlotSavedInterstitial, ctx).getFallbackAd()
                                }
                                if (ad != null) {
                                    ad.setShowSlot(adSlotSavedInterstitial)
                                    AppPrefs.setLastSaveAd(AppPrefs.getSavedTimes())
                                    ad.show()
                                    lastAdTime = System.currentTimeMillis()
                                } else {
                                    Logger.debug("No full saved ad")
                                }
                            } else {
                                noToast = true
                            }

                        }
                    }
                    if (noToast) {
                        try {
                            Toast.makeText(WinterApp.appContext, WinterApp.appContext.getString(R.string.save_toast, selectedCount), Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                        }

                    }
                })

    }

    //Next ad pos to load ad, -1 if no need load ad
    private fun peekNextAdPos(): Int {
        var ret: Int
        // Without configured slots, the next slot is lastAdPos plus the default frequency, and
        // only once the grid has reached it. With a frequency of 6 and lastAdPos -1 that is slot
        // 5, returned only when albumItems has at least 5 items.
        if (adPositions.size == 0) {
            ret = if (lastAdPos + RemoteConfig.getLong("conf_album_default_ad_freq").toInt() <= albumItems.size) {
                lastAdPos + RemoteConfig.getLong("conf_album_default_ad_freq").toInt()
            } else {
                -1
            }
        } else {
            // With configured slots the head is used. If it lies past the end, only the first ad
            // (lastAdPos -1) is pulled in to the end of the list; otherwise the result is -1. A
            // head of 4 with 2 items gives 2.
            ret = adPositions[0]
            if (albumItems.size < ret) {
                ret = if (lastAdPos == -1 && ret >= albumItems.size) {
                    albumItems.size
                } else {
                    -1
                }
            }
        }

        //If the next ad is too far away from current position, skip the ad
        if (ret != -1 && (ret - currentPos) > RemoteConfig.getLong("conf_prefetch_ads_gate")) {
            Logger.debug("peekNextAdPos $ret too far from current pos $currentPos")
            ret = -1
        }
        Logger.debug("peekNextAdPos $ret")
        return ret
    }

    /**
     * Callers take only after a peek that was not -1, with no state change in between, so this
     * records the same slot as lastAdPos and consumes the configured head.
     */
    private fun takeNextAdPos(): Int {
        lastAdPos = peekNextAdPos()
        if (adPositions.size > 0) {
            adPositions.removeAt(0)
        }
        Logger.debug("takeNextAdPos $lastAdPos" )
        return lastAdPos
    }

    /**
     * Fetches one ad for the status slot, sized by buildAdSize. With conf_album_cache_first, a
     * cached ad is marked used and inserted through AdInsertRunnable. Otherwise a load starts, and
     * onAdLoaded inserts the result with the same steps.
     */
    private fun loadAds() {
        if(WinterApp.isAdAllowedDefault()) return
        AdTracker.trackSlot(adSlotStatus)
        val ctx = context ?: return
        val loader = FuseAdLoader.get(adSlotStatus, ctx).setAdSize(buildAdSize())
        if (RemoteConfig.getBoolean("conf_album_cache_first")) {
            val ad = loader.getCachedAd()
            if (ad != null) {
                ad.markUsed()
                // Posted, so the insertion runs later on the UI thread instead of inside the
                // current call.
                recyclerView.post(AdInsertRunnable(ad, this))
                Logger.debug("found cache")
                return
            }
        }
        // Load settings come from remote config; checkPermissions uses the same settings for its
        // preload.
        val config = AdLoadConfig()
        config.burstSize = RemoteConfig.getLong("conf_album_burst_num")
        config.protectedDuration = RemoteConfig.getLong("conf_album_protect_time")
        config.adSources = hashSetOf("adm", "fbnative_banner", "mp")
        config.backfillDuration = RemoteConfig.getLong("conf_album_backfill_time")
        loader.loadAd(ctx, config, object : AdLoadListener {
            override fun onAdLoaded(ad: AdAdapter?) {
                // Peeks again when the ad arrives, because scrolling or earlier inserts may have
                // moved the slot since the request.
                val pos = peekNextAdPos()

                Logger.debug("onAdLoaded pos $pos")
                if (ad != null && pos != -1) {
                    if (pos < albumItems.size) {
                        val item = albumItems[pos]
                        if (item.type == 1) {
                            //There's already a ad item, do nothing
                            return
                        }
                    }
                    val takePos = takeNextAdPos()
                    albumItems.add(takePos, SaverItem(1, ad))
                    ad.markUsed()
                    albumAdapter.setItems(albumItems)
                    // Chains the next load only while another slot is eligible, so loading stops
                    // when slots run out or fall beyond the prefetch gate.
                    if (peekNextAdPos() != -1) {
                        prefetchAd(takePos + 1)
                    }
                }
            }

            override fun onAdClicked(ad: AdAdapter?) {

            }

            override fun onError(errorMsg: String?) {
            }

            override fun onAdListLoaded(ads: List<AdAdapter>?) {

            }

            override fun onAdClosed(ad: AdAdapter?) {

            }

            override fun onAdShown(ad: AdAdapter?) {

            }


        })
    }

    private fun exitSelectMode() {
        selectMode = false
        albumAdapter.setSelectionMode(selectMode)
        albumAdapter.setItems(albumItems)
        updateActivity()
        activity?.invalidateOptionsMenu()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (needsUpdate()) {
            showUpdateDialog("status_home", RemoteConfig.getLong("current_version"))
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        Logger.debug("onCreateView")
        // Inflate the layout for this fragment
        setHasOptionsMenu(true)
        contentView = inflater.inflate(R.layout.status_fragment_layout, null)
        recyclerView = contentView.findViewById(R.id.recycler_view)
        // Two columns, matching buildAdSize, which gives each ad half the screen width.
        layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager

        val gap = resources.getDimensionPixelSize(R.dimen.divider_size)
        recyclerView.addItemDecoration(GridSpacingDecoration(0, gap, gap))
        albumAdapter = FilesAdapter(activity, this)
        recyclerView.adapter = albumAdapter
        selectMode = false
        // Context.getDrawable(int) needs API 21, hence the version check; older versions keep what
        // the layout sets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            contentView.findViewById<TextView>(R.id.how_to_use).setCompoundDrawablesWithIntrinsicBounds(WinterApp.appContext.getDrawable(R.drawable.ic_help_outline_white_24dp), null, null, null)
        }
        contentView.findViewById<TextView>(R.id.how_to_use).setOnClickListener { showHowToDownload() }
        // Starts the ad preload and the file scan that fill the grid.
        checkPermissions()
        return contentView
    }

    /**
     * Preloads, without showing, the ad that saveSelected may later show, under the same ramp and
     * frequency gates. This is the native dialog ad when conf_status_saved_native is set,
     * otherwise the interstitial when full ads are allowed.
     */
    private fun maybeShowSavedAd() {

        val rampShowTime = RemoteConfig.getLong("conf_album_saved_ad_ramp_sec") * 1000
        val freqShowTime = RemoteConfig.getLong("conf_album_saved_ad_freq_sec") * 1000
        val installPeriod = System.currentTimeMillis() - CommonUtils.getInstallTime(WinterApp.appContext, "hot.whatsapp.save.status.saverstatus")
        if (installPeriod < rampShowTime) {
           return
        }

        if (System.currentTimeMillis() - lastAdTime < freqShowTime) {
            return
        }
        if (RemoteConfig.getBoolean("conf_status_saved_native")) {
            SavedDialog.loadAd()
        } else {
            if (RemoteConfig.getBoolean("conf_status_saved_full_ad") && WinterApp.canShowFullAd() && activity != null) {
                FuseAdLoader.get(adSlotSavedInterstitial, activity).preloadAd(activity, 2, 500, null)
            }
        }
    }

    /**
     * Resets the ad slot state and preloads status ads unless one is already cached. It then scans
     * the status folder, plus the business folder when enabled, and rebuilds albumItems from file
     * items on the main thread.
     */
    override fun checkPermissions() {
        super.checkPermissions()
        // Reset before the rescan because the rebuilt grid starts without ads, so old positions
        // would place slots wrongly.
        currentPos = 0
        adPositions = parseAdPositions()
        lastAdPos = -1
        // A run block, so return@run skips only the preload and the folder scan below still
        // happens.
        run {
            if (context != null) {
                val loader = FuseAdLoader.get(adSlotStatus, activity).setAdSize(buildAdSize())
                if (RemoteConfig.getBoolean("conf_album_cache_first")) {
                    val ad = loader.getCachedAd()
                    if (ad != null) {
                        Logger.debug("already have cache")
                        return@run
                    }
                }
                val config = AdLoadConfig()
                config.burstSize = RemoteConfig.getLong("conf_album_burst_num")
                config.protectedDuration = RemoteConfig.getLong("conf_album_protect_time")
                config.adSources = hashSetOf("adm", "fbnative_banner", "mp")
                config.backfillDuration = RemoteConfig.getLong("conf_album_backfill_time")
                loader.loadAd(activity, config, null)
                Logger.debug("preload ads")
            }
        }
        val dirPath = ArrayList<String>()
        dirPath.add(StatusRegistry.whatsAppStatusPath)
        if (RemoteConfig.getBoolean("conf_support_w4b")) {
            dirPath.add(StatusRegistry.businessStatusPath)
        }
        FilesScanner.getInstance(dirPath)
                .loadFiles(viewMode)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { t: List<FilesInfo>? ->

                    Logger.debug("get files "+t?.size)
                    // Cleared on every emission, so ads inserted earlier are dropped until new
                    // ones are inserted as the user scrolls.
                    albumItems.clear()
                    if (t == null || t.size == 0) {
                        val emptyView = findCachedView(R.id.empty_guide_layout)
                        emptyView?.visibility = View.VISIBLE
                    } else {
                        val emptyView = findCachedView(R.id.empty_guide_layout)
                        emptyView?.visibility = View.GONE
                        // files is replaced only when the scan returns entries; it keeps its own
                        // copy for the gallery.
                        files = java.util.ArrayList(t)
                        for (f in t) {
                            albumItems.add(SaverItem(0, f))
                        }

                    }
                    albumAdapter.setItems(albumItems)
                })


    }

    /**
     * Returns true when the call was handled by leaving select mode, and false when the fragment
     * was not in select mode.
     */
    override fun leaveSelectMode():Boolean {
        if (selectMode) {
            exitSelectMode()
            return true
        }
        return false
    }

    private fun buildAdSize(): AdSize {
        // Converts the screen width to dp, subtracts 2 * 4, and halves the result for a square ad
        // per column. A 360 dp screen gives (360 - 8) / 2 = 176, so AdSize(176, 176).
        val width = CommonUtils.pxToDp(WinterApp.appContext, CommonUtils.getScreenWidth(WinterApp.appContext).toFloat()) - 2 * (4)
        return AdSize(width / 2, width / 2)
    }

    override fun onItemBound(pos: Int) {
        // Only a new furthest position moves currentPos and may start a load, so scrolling back
        // triggers nothing.
        if (pos > currentPos) {
            currentPos = pos
            val n = peekNextAdPos()
            // n equal to albumItems.size means the ad would be appended after the last item.
            if (n != -1 && n <= albumItems.size) {
                handler.post {
                    Logger.debug("load for "+n)
                    loadAds()
                }
            }
        }
    }

    override fun onItemClick(v: View?, pos: Int) {
        if (!selectMode) {
            // countFilesBefore turns the grid position into an index into files by skipping ad
            // items.
            GalleryActivity.launch(activity as FragmentActivity, "status_frag", files, countFilesBefore(pos), viewMode)
        } else {
            updateActivity()
        }
    }

    /**
     * Counts the type 0 items before pos. For the grid [file, ad, file, file], pos 3 gives 2,
     * which is that file's index in files.
     */
    private fun countFilesBefore(pos: Int):Int {
        var count = 0
        for ((index, item) in albumItems.withIndex()) {
            if (index >= pos) {
                break
            }
            if (item.type == 0) {
                count ++
            }
        }
        return  count
    }

    override fun onItemLongClick(v: View?, pos: Int): Boolean {
        Logger.debug("onItemLongClick $pos")
        // Outside select mode a long press enters it and consumes the event; in select mode it
        // returns false, leaving the event unconsumed.
        if (!selectMode) {
            enterSelectMode()
        } else {
            return false
        }
        return true
    }

   /**
    * at is only logged. The slot is chosen by peekNextAdPos when the ad arrives.
    */
   fun prefetchAd(at: Int) {
        handler.post {
            Logger.debug("prefetchAd for "+at)
            loadAds()
        }
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Created lazily, mapping a view id to its view. onDestroyView empties it so views from a
     * destroyed view tree are not handed out.
     */
    private var viewCache : HashMap<Int, View>? = null
    fun findCachedView(resId: Int ) : View?{
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cacheView = viewCache?.get(resId)
        if (cacheView == null) {
            // Returns null without caching when there is no view yet or the id is missing, so a
            // later call looks again.
            cacheView = view?.findViewById(resId) ?: return null
            viewCache!![resId] = cacheView
        }
        return cacheView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
