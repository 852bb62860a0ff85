/*
 * Builds and shows AlertDialogs, then sizes each one through fitDialogWidth. In the message and
 * view dialogs, button presses go to DialogButton.invokeClick and cancellation goes to onCancel.
 * The help dialog inflates its own layout and has no builder buttons. Its ok view cancels the
 * dialog, so onCancel runs there as well.
 */
package winter.whatsapp.statussaver.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import winter.whatsapp.statussaver.R
import winter.whatsapp.statussaver.utils.CommonUtils

object DialogUtils {
    @JvmStatic
    fun showDialogWithMessage(activity: Activity, titleId: Int, messageId: Int, args: Array<Any?>?,
                              positiveButton: DialogButton, negativeButton: DialogButton,
                              onCancel: () -> Unit) {
        // With args, the message resource is used as a format string and the array is spread into
        // getString; a null array loads the plain string.
        val message: String = args?.let { activity.getString(messageId, *it) }
                ?: activity.getString(messageId)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(titleId)
        builder.setMessage(message)
        // Back press or an outside touch runs onCancel; pressing either button dismisses the
        // dialog without cancelling it, so onCancel is not called.
        builder.setOnCancelListener { dialogInterface -> onCancel() }
        builder.setPositiveButton(positiveButton.textResId) { dialogInterface, i -> positiveButton.invokeClick() }
        builder.setNegativeButton(negativeButton.textResId) { dialogInterface, i -> negativeButton.invokeClick() }
        val dialog: AlertDialog = builder.show()
        fitDialogWidth(activity, dialog)
    }

    @JvmStatic
    fun fitDialogWidth(context: Context, dialog: Dialog) {
        val maxWidth: Int = context.getResources().getDimensionPixelSize(R.dimen.dialog_max_size)
        val padding: Int = context.getResources().getDimensionPixelSize(R.dimen.dialog_padding)
        // The width is the screen width minus padding on both sides, capped at dialog_max_size.
        // For example, a 1080 px screen with 48 px padding gives 984, and a 900 px maximum caps it
        // to 900.
        var width: Int = CommonUtils.getScreenWidth(context) - padding * 2
        if (maxWidth <= width) {
            width = maxWidth
        }
        val window: Window? = dialog.getWindow()
        // Height stays wrap-content; a null window leaves the dialog's size unchanged.
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    @JvmStatic
    fun showDialogWithView(activity: Activity, titleId: Int, view: View,
                           positiveButton: DialogButton, negativeButton: DialogButton?, onCancel: () -> Unit) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(titleId)
        builder.setView(view)
        builder.setOnCancelListener { dialogInterface -> onCancel() }
        builder.setPositiveButton(positiveButton.textResId) { dialogInterface, i -> positiveButton.invokeClick() }
        // A null negativeButton yields a dialog with only the positive button.
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton.textResId) { dialogInterface, i -> negativeButton.invokeClick() }
        }
        val dialog: AlertDialog = builder.show()
        fitDialogWidth(activity, dialog)
    }

    fun showHelpDialog(activity: Activity, onCancel: () -> Unit) {
        val v: View = LayoutInflater.from(activity).inflate(R.layout.dialog_help, null, false)
        val builder = AlertDialog.Builder(activity)
        builder.setView(v)
        // Cancelling by back press or through the ok view both reach onCancel via this listener.
        builder.setOnCancelListener(DialogCancelListener(v, onCancel))
        val dialog: AlertDialog = builder.show()
        // The click listener is attached after show() because it needs the built dialog instance
        // to cancel.
        v.findViewById<TextView>(R.id.ok).setOnClickListener(DialogDismissListener(dialog))
    }
}
