package winter.whatsapp.statussaver.ui

/**
 * Taps on gallery pages do nothing.
 */
object NoOpAdListener : MediaPagerAdapter.TapListener {
    override fun onTap() {
    }
}
