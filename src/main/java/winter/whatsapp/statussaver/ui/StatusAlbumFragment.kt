/*
 * Shows the saved status files in a two-column grid, inserts native ads into the grid at positions
 * taken from remote config, and supports a selection mode for sharing and deleting files.
 * onCreateView builds the grid and adapter, then calls checkPermissions. checkPermissions resets
 * the ad cursor, preloads the grid and top ads, and scans the status folder, filling items with
 * file entries. As rows bind, onItemBound moves maxScrollPos forward and calls preloadAlbumAd when
 * peekNextAdPos finds a slot close enough; each loaded ad is inserted into items at takeNextAdPos.
 * deleteSelected deletes files on the io scheduler and then prunes items and savedFiles on the
 * main thread.
 */
package winter.whatsapp.statussaver.ui

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdSize
import com.polestar.ad.adapters.AdAdapter
import com.polestar.ad.adapters.AdLoadListener
import com.polestar.ad.adapters.FuseAdLoader

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import winter.whatsapp.statussaver.R
import winter.whatsapp.statussaver.WinterApp
import winter.whatsapp.statussaver.model.FilesInfo
import winter.whatsapp.statussaver.model.FilesScanner
import winter.whatsapp.statussaver.status.StatusRegistry
import winter.whatsapp.statussaver.ui.widget.GridSpacingDecoration
import winter.whatsapp.statussaver.utils.AnalyticsHelper
import winter.whatsapp.statussaver.utils.AppPrefs
import winter.whatsapp.statussaver.utils.CommonUtils
import winter.whatsapp.statussaver.utils.Logger
import winter.whatsapp.statussaver.utils.RemoteConfig
import winter.whatsapp.statussaver.utils.ShareUtils

class StatusAlbumFragment : BaseMenuFragment(), ItemEventListener {

    private lateinit var contentView: View
    /**
     * Highest adapter position bound so far; peekNextAdPos measures how far ahead an ad slot is
     * from here.
     */
    private var maxScrollPos = 0
    /**
     * True when conf_save_top_ad is 2; then preloadAlbumAd and the grid preload in
     * checkPermissions do nothing, and only the top banner can show.
     */
    private var topAdOnly = false
    private var showTopAd = false
    /**
     * Captured in onCreateView; addAdView uses it as the context for the ad view and does nothing
     * while it is null.
     */
    private var activity: Activity? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: GridLayoutManager
    private lateinit var albumAdapter: FilesAdapter
    /**
     * Null until the first scan delivers, so select-all and delete do nothing before then; after
     * that it holds only files, never ads.
     */
    private var savedFiles: ArrayList<FilesInfo>? = null
    private var selectMode = false
    /**
     * Files (type 0) and ads (type 1) in display order; adapter positions index into this list, so
     * an inserted ad shifts every later file by one.
     */
    private val items = ArrayList<SaverItem>()
    private val adSlot = "slot_save_ad"
    private val topAdSlot = "slot_save_top_ad"
    /**
     * Configured ad indices not yet used; takeNextAdPos drops the head each time an ad is placed.
     */
    private var adPositions = ArrayList<Int>()
    /**
     * Index in items of the last inserted ad, or -1 before any; the default frequency in
     * peekNextAdPos counts from here.
     */
    private var currentAdPos = -1

    /**
     * Parses a semicolon-separated list of grid indices, e.g. "3;10;20" gives [3, 10, 20]. Blank
     * entries are skipped, so an empty config gives an empty list; any other entry must parse as an
     * Int, or toInt throws NumberFormatException. takeNextAdPos consumes the list from the head, so
     * the order in the config is the order in which ads are placed.
     */
    private fun parseAdPositions(): ArrayList<Int> {
        val tmp = ArrayList<Int>()
        for (item in RemoteConfig.getString("conf_save_album_ad_pos").split(";").filter { it.isNotBlank() }) {
            tmp.add(item.toInt())
        }
        return tmp
    }

    /**
     * Invalidating the options menu in enterSelectMode and exitSelectMode reruns this, which swaps
     * the normal menu and the select-mode menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        if (!selectMode) {
            inflater.inflate(R.menu.saved_fragment_menu, menu)
        } else {
            inflater.inflate(R.menu.saved_fragment_select_mode, menu)
        }

        // setOptionalIconsVisible exists only on MenuBuilder, hence the type check before the
        // call.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // One selected file goes through shareMedia with its isImage flag; two or more go
            // through shareMultiple as a list of paths; none does nothing.
            R.id.action_share_media -> {
                if (albumAdapter.selectedFiles.size > 0) {
                    val activity = getActivity()
                    if (activity != null) {
                        val paths = ArrayList<String>()
                        if (albumAdapter.selectedFiles.size > 1) {
                            for (file in albumAdapter.selectedFiles) {
                                paths.add(file.filePath)
                            }
                            ShareUtils.shareMultiple(activity, paths)
                        } else {
                            ShareUtils.shareMedia(activity, albumAdapter.selectedFiles[0].filePath, albumAdapter.selectedFiles[0].isImage)
                        }
                        AnalyticsHelper.logEvent("menu_saved_share_media")
                    }
                }
            }
            R.id.action_select_all -> {
                savedFiles?.let {
                    // Selects all while any file is unselected, otherwise clears the selection;
                    // e.g. 3 files with 1 selected gives selectAll(true). The count is taken from
                    // savedFiles, so ads in items are not counted.
                    albumAdapter.selectAll(albumAdapter.selectedCount < it.size)
                    updateMainActivity()
                }
                AnalyticsHelper.logEvent("menu_delete_all")
            }
            // Works in two steps: the first tap enters select mode, but only when files exist; the
            // next tap deletes the selection and leaves select mode.
            R.id.action_delete -> {
                if (!selectMode) {
                    savedFiles?.takeIf { it.isNotEmpty() }?.apply {
                        enterSelectMode()
                    }
                } else {
                    deleteSelected()
                    exitSelectMode()
                }
                AnalyticsHelper.logEvent("menu_delete")
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateMainActivity() {
        // The host must be MainActivity; the cast is not checked.
        if (getActivity() != null) {
            (getActivity() as MainActivity).updateToolbar(albumAdapter.selectedCount, selectMode)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The adapter has to exist before checkPermissions runs, because the scan callback calls
        // albumAdapter.setItems.
        setHasOptionsMenu(true)
        contentView = inflater.inflate(R.layout.status_fragment_layout, null)
        contentView.also {
            recyclerView = it.findViewById(R.id.recycler_view)
            // Two columns; getSquareAdSize halves the screen width to match them.
            layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
            recyclerView.layoutManager = layoutManager
            val spacingInPixels = resources.getDimensionPixelSize(R.dimen.divider_size)
            recyclerView.addItemDecoration(GridSpacingDecoration(0, spacingInPixels, spacingInPixels))
            albumAdapter = FilesAdapter(getActivity(), this)
            activity = getActivity()
            recyclerView.adapter = albumAdapter
            selectMode = false
            it.findViewById<TextView>(R.id.how_to_use).setOnClickListener {
                showHowToDownload()
            }
        }
        checkPermissions()
        return contentView
    }

    /**
     * Replaces whatever is in ad_container with the given top ad and makes the container visible;
     * a null ad does nothing.
     */
    private fun addAdView(ad: AdAdapter?) {
        ad ?: return
        val nativeBanner = com.polestar.ad.AdViewBinder.Builder(R.layout.save_top_ad_native_banner)
                .setTitleId(R.id.ad_title)
                .setSubtitleId(R.id.ad_subtitle_text)
                .setIconImageId(R.id.ad_icon_image)
                .setCtaId(R.id.ad_cta_text)
                .setChoicesContainerId(R.id.ad_choices_container)
                .setFlagId(R.id.ad_flag)
                .build()
        val context = activity
        if (context != null) {
            contentView.findViewById<LinearLayout>(hot.whatsapp.save.status.saverstatus.R.id.ad_container).apply {
                removeAllViews()
                addView(ad.getAdView(context, nativeBanner))
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Resets all ad placement state before rescanning, because the scan callback clears items and
     * so drops any ads already inserted; ad placement starts again from the head of the configured
     * list.
     */
    override fun checkPermissions() {
        super.checkPermissions()
        maxScrollPos = 0
        adPositions = parseAdPositions()
        currentAdPos = -1

        // conf_save_top_ad 0 means no top ad and 2 means top ad only; any other value shows both
        // kinds. The top ad also needs AppPrefs.isFirstStatusSaved().
        topAdOnly = (RemoteConfig.getLong("conf_save_top_ad") == 2L)
        showTopAd = ((RemoteConfig.getLong("conf_save_top_ad") != 0L) && AppPrefs.isFirstStatusSaved())

        if (context != null) {
            if (!topAdOnly) {
                val adloader = FuseAdLoader.get(adSlot, context).setAdSize(getSquareAdSize())
                // With cache-first on and an ad already cached, no load starts; preloadAlbumAd
                // later takes that cached ad.
                if (RemoteConfig.getBoolean("conf_album_cache_first") && adloader.getCachedAd() != null) {
                    Logger.debug("already have cache")
                } else {
                    val adConfig = com.polestar.ad.AdLoadConfig()
                    adConfig.burstSize = RemoteConfig.getLong("conf_album_burst_num")
                    adConfig.protectedDuration = RemoteConfig.getLong("conf_album_protect_time")
                    adConfig.adSources = HashSet<String>()
                    adConfig.adSources.add("adm")
                    adConfig.adSources.add("fbnative_banner")
                    adConfig.adSources.add("mp")
                    adConfig.backfillDuration = RemoteConfig.getLong("conf_album_backfill_time")
                    // No listener is passed, so nothing is inserted here; ads reach the grid only
                    // through preloadAlbumAd.
                    adloader.loadAd(context, adConfig, null)

                    Logger.debug("preload ads")
                }
            }

            if (showTopAd) {
                com.polestar.ad.AdTracker.trackSlot(topAdSlot)
                val topAdloader = FuseAdLoader.get(topAdSlot, context)
                        .setAdSize(getTopAdSize())
                val topAdConfig = com.polestar.ad.AdLoadConfig()
                topAdConfig.burstSize = RemoteConfig.getLong("conf_album_burst_num")
                topAdConfig.protectedDuration = RemoteConfig.getLong("conf_album_protect_time")
                topAdConfig.adSources = HashSet<String>()
                topAdConfig.adSources.add("adm")
                topAdConfig.adSources.add("fbnative_banner")
                topAdConfig.adSources.add("mp")
                topAdConfig.backfillDuration = RemoteConfig.getLong("conf_album_backfill_time")
                // Only onAdLoaded acts; it puts the top ad into ad_container through addAdView.
                topAdloader.loadAd(context, topAdConfig, object : AdLoadListener {
                    override fun onAdLoaded(topAd: AdAdapter?) {
                        addAdView(topAd)
                    }

                    override fun onAdClicked(ad: AdAdapter?) {
                    }

                    override fun onError(message: String?) {
                    }

                    override fun onAdListLoaded(ads: MutableList<AdAdapter>?) {
                    }

                    override fun onAdClosed(ad: AdAdapter?) {}
                    override fun onAdShown(ad: AdAdapter?) {}
                })
            }
        }

        val paths = arrayListOf<String>()
        paths.add(StatusRegistry.statusFolder)
        // The scan result is delivered on the main thread, so items and the adapter are only
        // changed there.
        FilesScanner.getInstance(paths).loadFiles(viewMode).observeOn(AndroidSchedulers.mainThread())
                .subscribe { filesInfos ->
                    items.clear()
                    if (filesInfos != null && filesInfos.size != 0) {
                        view?.findViewById<LinearLayout>(R.id.empty_guide_layout)?.let {
                            it.visibility = View.GONE
                        }
                        savedFiles = ArrayList(filesInfos)
                        // The rate dialog opens only once the first status has been saved and only
                        // if it has not been shown before.
                        if (AppPrefs.isFirstStatusSaved()) {
                            if (!AppPrefs.isRateDialogShown()) {
                                showRateDialog("pop")
                            }
                        }

                        // item type 0 is a saved file, type 1 is an ad
                        for (status in filesInfos) {
                            items.add(SaverItem(0, status))
                        }
                    } else {
                        view?.findViewById<LinearLayout>(R.id.empty_guide_layout)?.let {
                            it.visibility = View.VISIBLE
                        }
                        // An empty list rather than null, so the menu handlers see zero files
                        // instead of skipping.
                        savedFiles = ArrayList()
                    }
                    albumAdapter.setItems(items)
                }
    }

    /**
     * Turns a grid position into an index in savedFiles by counting file entries before it; e.g.
     * items [file, file, ad, file] at position 3 gives 2, the third file.
     */
    private fun countFilesBefore(position: Int): Int {
        var filesNum = 0
        for ((i, item) in items.withIndex()) {
            if (i >= position) break
            if (item.type == 0) {
                filesNum++
            }
        }
        return filesNum
    }

    override fun onItemClick(view: View?, position: Int) {
        if (!selectMode) {
            // The gallery receives the full savedFiles list and an index into it, so ads never
            // reach the gallery.
            GalleryActivity.launch(getActivity() as FragmentActivity, "saved_frag", savedFiles, countFilesBefore(position), viewMode)
        } else {
            updateMainActivity()
        }

    }

    /**
     * Entering select mode consumes the long click; in select mode it returns false and the
     * adapter handles the event.
     */
    override fun onItemLongClick(view: View?, position: Int): Boolean {
        Logger.debug("onItemLongClick $position")
        if (!selectMode) {
            enterSelectMode()
            return true
        }
        return false
    }

    /**
     * setItems is called again after the mode change so that rows rebind with or without selection
     * state.
     */
    private fun enterSelectMode() {
        selectMode = true
        albumAdapter.setSelectionMode(selectMode)
        albumAdapter.setItems(items)
        updateMainActivity()
        getActivity()?.invalidateOptionsMenu()
    }

    private fun exitSelectMode() {
        selectMode = false
        albumAdapter.setSelectionMode(selectMode)
        albumAdapter.setItems(items)
        updateMainActivity()
        getActivity()?.invalidateOptionsMenu()
    }

    /**
     * The selection is copied first, so later changes to the adapter do not affect the files being
     * deleted.
     */
    private fun deleteSelected() {
        val deleteFiles = ArrayList<FilesInfo>(albumAdapter.selectedFiles)
        if (deleteFiles.size == 0) return
        val deleteItems = ArrayList<SaverItem>()
        // The snapshot is taken here on the main thread, before the work moves to the io
        // scheduler.
        val itemsNow = ArrayList(items)

        Completable.fromAction {
            for (filesInfo in deleteFiles) {
                // A failed delete is only logged; the entry is still taken out of items and
                // savedFiles afterward.
                if (!File(filesInfo.filePath).delete()) {
                    Logger.error("delete failed " + filesInfo.filePath)
                }
                // This runs on the background scheduler and reads a copy of items taken on the
                // main thread. deleteItems is only read on the main thread after completion.
                for (item in itemsNow) {
                    if (item.type == 0) {
                        item.filesInfo!!.let {
                            if (it.filePath == filesInfo.filePath) {
                                deleteItems.add(item)
                            }
                        }
                    }
                }
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            // getActivity()!! throws once the fragment is detached; the catch swallows that, so
            // the lists below are still updated.
            try {
                Toast.makeText(getActivity()!!, getActivity()!!.getString(R.string.delete_toast, deleteFiles.size), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
            }
            savedFiles?.removeAll(deleteFiles)
            items.removeAll(deleteItems)
            albumAdapter.setItems(items)

        }
    }

    /**
     * Returns true when it left select mode, so the caller knows the request was consumed.
     */
    override fun leaveSelectMode(): Boolean {
        return if (selectMode) {
            exitSelectMode()
            true
        } else {
            false
        }
    }

    /**
     * Screen width in dp minus 8, halved by integer division, as a square size; e.g. 360 dp gives
     * 352, then 176 x 176.
     */
    private fun getSquareAdSize(): AdSize {
        var halfScreenWidth = CommonUtils.pxToDp(WinterApp.appContext, CommonUtils.getScreenWidth(WinterApp.appContext).toFloat()) - 8
        Logger.debug("width is $halfScreenWidth px: " + CommonUtils.dpToPx(WinterApp.appContext, halfScreenWidth.toFloat()))
        halfScreenWidth /= 2
        return AdSize(halfScreenWidth, halfScreenWidth)
    }

    /**
     * Full width minus 2 dp, with height in a 320:100 ratio; e.g. 360 dp gives 358 wide and
     * 358*100/320 = 111 high.
     */
    private fun getTopAdSize(): AdSize {
        val topScreenWidth = CommonUtils.pxToDp(WinterApp.appContext, CommonUtils.getScreenWidth(WinterApp.appContext).toFloat()) - 2
        Logger.debug("width is $topScreenWidth px: " + CommonUtils.dpToPx(WinterApp.appContext, topScreenWidth.toFloat()))
        return AdSize(topScreenWidth, topScreenWidth * 100 / 320)
    }

    /**
     * Only a new furthest position triggers work, so scrolling back up never loads ads. The load
     * is posted to the handler so it runs after the current bind.
     */
    override fun onItemBound(position: Int) {
        if (position > maxScrollPos) {
            maxScrollPos = position
            val adPos = peekNextAdPos()
            if (adPos != -1 && adPos <= items.size) {
                handler.post(object : Runnable {
                    override fun run() {
                        Logger.debug("load for $adPos")
                        preloadAlbumAd()
                    }
                })
            }
        }
    }

    /**
     * Without configured positions, the next slot is currentAdPos plus the default frequency; e.g.
     * frequency 6 gives 5, then 11 after an ad goes in at 5. A slot past items.size gives -1. With
     * a list, the head is used. If the head is past the end, only the first ad is clamped to
     * items.size, which appends it; later ones give -1. Any slot more than conf_prefetch_ads_gate
     * ahead of maxScrollPos also gives -1, e.g. gate 10, maxScrollPos 2 and slot 20.
     */
    private fun peekNextAdPos(): Int {
        var adPos = -1
        if (adPositions.size == 0) {
            adPos = currentAdPos + RemoteConfig.getLong("conf_album_default_ad_freq").toInt()
            if (adPos > items.size) adPos = -1
        } else {
            adPos = adPositions[0]
            if (items.size < adPos) {
                adPos = if (currentAdPos == -1 && adPos >= items.size) items.size else -1
            }
        }
        if (adPos != -1) {
            if (adPos - maxScrollPos > RemoteConfig.getLong("conf_prefetch_ads_gate")) {
                Logger.debug("peekNextAdPos $adPos too far from current pos $maxScrollPos")
                adPos = -1
            }
        }
        Logger.debug("peekNextAdPos $adPos")
        return adPos
    }

    /**
     * position is only logged; posting defers the next load so it does not run inside the callback
     * that just inserted an ad.
     */
    fun prefetchAd(position: Int) {
        handler.post(object : Runnable {
            override fun run() {
                Logger.debug("prefetchAd for $position")
                preloadAlbumAd()
            }
        })
    }

    /**
     * Callers call this only after peekNextAdPos returned a slot; it records that slot as
     * currentAdPos and drops the head of adPositions.
     */
    private fun takeNextAdPos(): Int {
        currentAdPos = peekNextAdPos()
        if (adPositions.size > 0) {
            adPositions.removeAt(0)
        }
        Logger.debug("takeNextAdPos $currentAdPos")
        return currentAdPos
    }

    /**
     * Returns early when WinterApp.canShowFullAd() is true or in top-ad-only mode. Otherwise it
     * places a cached ad at once when cache-first is on, or else starts a fresh load.
     */
    private fun preloadAlbumAd() {
        if (WinterApp.canShowFullAd())
            return
        if (topAdOnly)
            return
        com.polestar.ad.AdTracker.trackSlot(adSlot)
        val adloader = FuseAdLoader.get(adSlot, getActivity()).setAdSize(getSquareAdSize())
        if (RemoteConfig.getBoolean("conf_album_cache_first")) {
            val cache = adloader.getCachedAd()
            if (cache != null) {
                cache.markUsed()
                // Insertion is posted to the RecyclerView so items changes outside a layout or
                // bind pass.
                recyclerView.post(object : Runnable {
                    override fun run() {
                        val pos = peekNextAdPos()
                        if (pos != -1) {
                            // A slot that already holds an ad is left alone, so two loads that
                            // finish for the same position do not insert twice.
                            if (pos < items.size && items[pos].type == 1) {
                                return
                            }
                            val adPos = takeNextAdPos()
                            items.add(adPos, SaverItem(1, cache))
                            albumAdapter.setItems(items)
                            // Chains another load while a further slot is within the gate;
                            // otherwise loading waits for the next onItemBound.
                            if (peekNextAdPos() != -1) {
                                prefetchAd(adPos + 1)
                            }

                        }
                    }
                })
                return
            }
        }

        val config = com.polestar.ad.AdLoadConfig()
        config.burstSize = RemoteConfig.getLong("conf_album_burst_num")
        config.protectedDuration = RemoteConfig.getLong("conf_album_protect_time")
        config.adSources = HashSet<String>()
        config.adSources.add("adm")
        config.adSources.add("fbnative_banner")
        config.adSources.add("mp")
        config.backfillDuration = RemoteConfig.getLong("conf_album_backfill_time")
        context?.let {
            adloader.loadAd(context, config, object : AdLoadListener {
                override fun onAdLoaded(ad: AdAdapter?) {
                    // The slot is chosen when the ad arrives, not when the load started, because
                    // maxScrollPos and items may have changed meanwhile.
                    val pos = peekNextAdPos()
                    if (ad != null && pos != -1) {
                        if (pos < items.size && items[pos].type == 1) {
                            return
                        }

                        val adPos = takeNextAdPos()
                        items.add(adPos, SaverItem(1, ad))
                        // The ad is marked used only after it has been inserted; an ad that
                        // arrives with no free slot is not marked used.
                        ad.markUsed()
                        albumAdapter.setItems(items)
                        if (peekNextAdPos() != -1) {
                            prefetchAd(adPos + 1)
                        }
                    }
                }

                override fun onAdClicked(ad: AdAdapter?) {
                }

                override fun onError(message: String?) {
                }

                override fun onAdListLoaded(ads: MutableList<AdAdapter>?) {
                }

                override fun onAdClosed(ad: AdAdapter?) {}
                override fun onAdShown(ad: AdAdapter?) {}
            })
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
