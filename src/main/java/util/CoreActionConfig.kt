/*
 * Adds the mutability flag a PendingIntent needs on newer Android versions to flags the caller
 * passes in.
 */
package util

import android.app.PendingIntent
import android.os.Build

/** Flags for the PendingIntents behind notification and widget actions. */
object CoreActionConfig {
    /**
     * [flags] plus the mutability flag newer Android versions require: FLAG_MUTABLE when [mutable]
     * (on S and later), FLAG_IMMUTABLE otherwise (on M and later).
     */
    @JvmStatic
    fun getPendingIntentFlags(flags: Int, mutable: Boolean): Int {
        // Versions below the named one get the flags unchanged, e.g. mutable on API 30 (before S)
        // or immutable on API 22 (before M).
        return when {
            mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> flags or PendingIntent.FLAG_MUTABLE
            !mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> flags or PendingIntent.FLAG_IMMUTABLE
            else -> flags
        }
    }
}
