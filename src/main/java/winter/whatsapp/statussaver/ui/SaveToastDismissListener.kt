/*
 * Exit listener for a SavedDialog that dismisses that same dialog when onExit runs.
 */
package winter.whatsapp.statussaver.ui

import winter.whatsapp.statussaver.ui.widget.SavedDialog

class SaveToastDismissListener(private val dlg: SavedDialog) :
    SavedDialog.OnExitListener {
    override fun onExit() {
        dlg.dismiss()
    }
}
