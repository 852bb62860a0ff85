/*
 * Dialog click listener whose onClick does nothing, for dialogs that require one.
 */
package winter.whatsapp.statussaver.ui

import android.content.DialogInterface

object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
