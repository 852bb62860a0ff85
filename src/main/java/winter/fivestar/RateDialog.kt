/*
 * Builds and shows a rating dialog that asks for one to five stars and reports the outcome through
 * a RateListener. show must run first. It inflates the layout, fills the lateinit view fields, and
 * stores the listener that onClick later reads. Rating changes hide the description block, enable
 * the rate button and set a mood label and colour. The rate button reports the bar's progress and
 * the later button reports a deferral; both then dismiss the dialog.
 */
package winter.fivestar

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import me.zhanghai.android.materialratingbar.MaterialRatingBar

class RateDialog(private val activity: Activity) : View.OnClickListener {
    private lateinit var laterButton: Button
    private lateinit var rateNowButton: Button
    private lateinit var descLayout: LinearLayout
    private lateinit var modeText: TextView
    private lateinit var reasonText: TextView
    private lateinit var ratingBar: MaterialRatingBar
    private lateinit var dialog: AlertDialog
    /**
     * Stays null until show stores it; onClick calls it with safe calls.
     */
    private var listener: RateListener? = null

    interface RateListener {
        fun onShown()
        fun onRated(stars: Int)
        fun onLater()
    }

    fun show(reasonRes: Int, listener: RateListener) {
        this.listener = listener
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_five_star, null, false)

        rateNowButton = view.findViewById(R.id.ratenow)
        rateNowButton.setOnClickListener(this)
        laterButton = view.findViewById(R.id.later)
        laterButton.setOnClickListener(this)
        descLayout = view.findViewById(R.id.desc)
        modeText = view.findViewById(R.id.mode)

        reasonText = view.findViewById(R.id.rate_reason)
        reasonText.setText(reasonRes)
        ratingBar = view.findViewById(R.id.rate)
        // The rating is truncated with toInt, so 3.5 takes the 3 branch. A value outside 1..5,
        // such as 0, matches no branch: the label keeps its old text and colour, but the rate
        // button is still enabled.
        ratingBar.setOnRatingChangeListener { ratingBar, rating ->
            descLayout.visibility = View.GONE
            rateNowButton.setEnabled(true)
            rateNowButton.setTextColor(activity.getResources().getColor(R.color.accent_color))
            when (rating.toInt()) {
                1 -> {
                    modeText.setText(R.string.hateit)
                    modeText.setTextColor(activity.getResources().getColor(R.color.light_middle_pink))
                }

                2 -> {
                    modeText.setText(R.string.dislikeit)
                    modeText.setTextColor(activity.getResources().getColor(R.color.light_pink))
                }

                3 -> {
                    modeText.setTextColor(activity.getResources().getColor(R.color.light_orange))
                    modeText.setText(R.string.okay)
                }

                4 -> {
                    modeText.setTextColor(activity.getResources().getColor(R.color.light_green))
                    modeText.setText(R.string.likeit)

                }

                5 -> {
                    modeText.setTextColor(activity.getResources().getColor(R.color.middle_green))
                    modeText.setText(R.string.loveit)
                }
            }
        }
        dialog = AlertDialog.Builder(activity).create()
        dialog.setView(view)
        dialog.setCanceledOnTouchOutside(false)
        // The dialog is shown, and onShown fired, only while the activity is not finishing;
        // otherwise the built dialog is never displayed and the listener hears nothing.
        if (!activity.isFinishing) {
            dialog.show()
            listener.onShown()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ratenow -> {
                // The value comes from the bar's integer progress, not from the float passed to
                // the change callback.
                listener?.onRated(ratingBar.getProgress())
                dialog.dismiss()
            }

            R.id.later -> {
                listener?.onLater()
                dialog.dismiss()
            }
        }
    }
}
