/*
 * Adds the mutability flag each API level requires to PendingIntent flags.
 */
package app.core

import android.app.PendingIntent
import android.os.Build

/**
 * Settings shared by the app's core actions.
 */
object CoreActionConfig {

    /**
     * [flags] plus the mutability flag newer Android versions require on every PendingIntent:
     * FLAG_MUTABLE when [mutable], else FLAG_IMMUTABLE (only on versions that know them).
     */
    fun pendingIntentFlags(flags: Int, mutable: Boolean): Int = when {
        // FLAG_MUTABLE exists only from API 31 (S); below that a mutable request returns the flags
        // unchanged.
        mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> flags or PendingIntent.FLAG_MUTABLE
        // FLAG_IMMUTABLE exists from API 23 (M). For example, flags 0 on API 30 with mutable false
        // give FLAG_IMMUTABLE alone.
        !mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> flags or PendingIntent.FLAG_IMMUTABLE
        else -> flags
    }
}
