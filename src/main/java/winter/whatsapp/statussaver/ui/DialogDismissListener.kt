/*
 * Cancels the held dialog when the view is clicked, which also fires that dialog's cancel
 * listener.
 */
package winter.whatsapp.statussaver.ui

import android.view.View

import androidx.appcompat.app.AlertDialog

class DialogDismissListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.cancel()
    }
}
