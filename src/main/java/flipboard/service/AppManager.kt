/*
 * Forwards to FlipboardManager.instance on every access and keeps no state of its own; Java
 * callers can use either AppManager.instance() or AppManager.getInstance().
 */
package flipboard.service

/**
 * Another name for the app-wide [FlipboardManager], used by parts of the app that only need
 * its services (context, preferences, remote files).
 */
object AppManager {
    @JvmStatic
    val instance: FlipboardManager
        @JvmName("instance") get() = FlipboardManager.instance

    @JvmStatic
    fun getInstance(): FlipboardManager = FlipboardManager.instance
}
