/*
 * Holds one list entry whose payload is picked by type. Any type other than the two handled leaves
 * both payload properties null. The private setters fix the payload once construction ends.
 */
package winter.whatsapp.statussaver.ui

import com.polestar.ad.adapters.AdAdapter

import winter.whatsapp.statussaver.model.FilesInfo

class SaverItem(type: Int, obj: Any) {
    var type: Int = 0
        private set
    var filesInfo: FilesInfo? = null
        private set
    var ad: AdAdapter? = null
        private set

    init {
        this.type = type
        // type 0 holds a FilesInfo, type 1 an ad
        when (this.type) {
            // An obj of the wrong class for its type throws ClassCastException here.
            0 -> filesInfo = obj as FilesInfo
            1 -> ad = obj as AdAdapter
        }
    }
}
