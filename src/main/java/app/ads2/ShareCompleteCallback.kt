/*
 * A single-method callback, so Kotlin lambdas can implement it.
 */
package app.ads2

/** Told when a share (or the removal that goes with it) is finished. */
fun interface ShareCompleteCallback {
    fun onDone()
}
