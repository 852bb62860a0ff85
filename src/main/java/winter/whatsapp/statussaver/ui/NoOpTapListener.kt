/*
 * Stateless shared TapListener; its onTap returns at once.
 */
package winter.whatsapp.statussaver.ui

/**
 * Taps on gallery pages do nothing.
 */
object NoOpTapListener : MediaPagerAdapter.TapListener {
    override fun onTap() {
    }
}
