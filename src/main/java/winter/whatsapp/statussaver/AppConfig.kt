/*
 * Holds one app-wide mutable flag, which defaults to true.
 */
package winter.whatsapp.statussaver

object AppConfig {
    // Set by WinterApp from the manifest channel; any channel but "develop" is a release.
    @JvmField
    var IS_RELEASE_VERSION = true
}
