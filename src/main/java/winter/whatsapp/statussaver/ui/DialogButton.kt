/*
 * Pairs a label string resource with a click callback; the dialog helpers show textResId as the
 * button text and call invokeClick when it is pressed.
 */
package winter.whatsapp.statussaver.ui

import android.graphics.Color
import android.graphics.drawable.Drawable

import androidx.annotation.ColorInt
import androidx.annotation.StringRes

class DialogButton(private val icon: Drawable? = null, @param:ColorInt private val color: Int = Color.BLACK,
                   @get:StringRes val textResId: Int, private val isEnabled: Boolean = true, private val onClick: () -> Unit) {
    fun invokeClick() {
        onClick()
    }
}
