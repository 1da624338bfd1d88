/*
 * Adds a mutability flag to PendingIntent flags, depending on the running Android version.
 */
package extensions

import android.app.PendingIntent
import android.os.Build

/**
 * These PendingIntent flags with the mutability Android 12 requires added: FLAG_MUTABLE when
 * [mutable], FLAG_IMMUTABLE otherwise (earlier versions take the flags as they are).
 */
fun Int.withMutability(mutable: Boolean): Int = when {
    // FLAG_MUTABLE exists from Android 12 (S) and FLAG_IMMUTABLE from Android 6 (M); for example,
    // mutable on Android 11 leaves the flags unchanged, while immutable on 11 adds FLAG_IMMUTABLE.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && mutable -> this or PendingIntent.FLAG_MUTABLE
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mutable -> this or PendingIntent.FLAG_IMMUTABLE
    else -> this
}
