/*
 * Inserts an already loaded ad into the status grid on the UI thread; loadAds posts it to the
 * RecyclerView when a cached ad is found. It skips the insert when the next slot already holds an
 * ad item (type 1).
 */
package winter.whatsapp.statussaver.ui

import com.polestar.ad.adapters.AdAdapter

import winter.whatsapp.statussaver.ui.StatusFragment.Companion.getAlbumAdapter
import winter.whatsapp.statussaver.ui.StatusFragment.Companion.getAlbumItems
import winter.whatsapp.statussaver.ui.StatusFragment.Companion.peekAdPosOf
import winter.whatsapp.statussaver.ui.StatusFragment.Companion.takeAdPosOf

class AdInsertRunnable(private val ad: AdAdapter?, private var fragment: StatusFragment):  Runnable {
    override fun run() {
        val pos = peekAdPosOf(fragment)

        if (ad != null && pos != -1) {
            // A slot equal to the list size means appending, so only an index inside the list is
            // checked for an existing ad.
            if (pos < getAlbumItems(fragment).size) {
                val s = getAlbumItems(fragment)[pos]
                if (s.type == 1) {
                    //There's already a ad item, do nothing
                    return
                }
            }
            // Nothing changes between the peek and this take, so this gives the same slot and also
            // moves the fragment on to the following one.
            val takePos = takeAdPosOf(fragment)
            getAlbumItems(fragment).add(takePos, SaverItem(1, ad))
            getAlbumAdapter(fragment).setItems(getAlbumItems(fragment))
            if (peekAdPosOf(fragment) != -1) {
                fragment.prefetchAd(takePos + 1)
            }
        }
    }
}
