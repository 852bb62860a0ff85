/*
 * Dismisses the given SavedDialog when it reports exit, as saveSelected sets it up.
 */
package winter.whatsapp.statussaver.ui

import winter.whatsapp.statussaver.ui.widget.SavedDialog

class DialogDismisser(private val dialog: SavedDialog): SavedDialog.OnExitListener {
        override fun onExit() {
            dialog.dismiss()
        }
    }
