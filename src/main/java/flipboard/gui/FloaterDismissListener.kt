/*
 * Declared as a fun interface, so Kotlin callers can pass a lambda.
 */
package flipboard.gui

/**
 * Told when the user dismisses a floating ad (by its close button, or when its video ends);
 * [position] is the ad's slot in the feed.
 */
fun interface FloaterDismissListener {
    fun onDismissed(position: Int)
}
