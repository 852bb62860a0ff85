/*
 * Pairs an app package name with the status folder path to watch for it.
 */
package winter.whatsapp.statussaver.status

class ObservedApp(val observePath: String, private val name: String)
