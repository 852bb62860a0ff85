/*
 * Adapts a Kotlin callback to DialogInterface.OnCancelListener, running it each time the dialog is
 * cancelled.
 */
package winter.whatsapp.statussaver.ui

import android.content.DialogInterface
import android.view.View

class DialogCancelListener(private val view: View, private val cancelCallback: () -> Unit) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        cancelCallback()
    }
}
