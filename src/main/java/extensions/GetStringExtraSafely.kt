/*
 * Reads a string extra and turns any read failure into null.
 */
package extensions

import android.content.Intent

/** The string extra [name], or null when it is missing or the extras can't be read. */
fun Intent.getStringExtraSafely(name: String): String? =
    try {
        getStringExtra(name)
    } catch (e: RuntimeException) {
        // Null therefore means either absent or unreadable.
        null
    }
