/*
 * Reads a string extra without letting unreadable extras crash the caller.
 */
package util

import android.content.Intent

/**
 * The string extra [name] of this intent, or null when it is missing or the extras can't be read
 * (an intent from another app may carry extras this app can't unparcel).
 */
fun Intent.getStringExtraSafe(name: String): String? =
    try {
        // Reading an extra unparcels the bundle, which is where it can throw.
        getStringExtra(name)
    } catch (e: RuntimeException) {
        null
    }
