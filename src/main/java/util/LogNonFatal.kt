/*
 * Sends recovered errors to logcat and to App Center Crashes as handled errors.
 */
package util

import android.util.Log
import com.microsoft.appcenter.crashes.Crashes

/**
 * Reports an error that the app recovered from: it goes to the crash reporter as a handled error
 * (with [extra] attached as a property when given) and to the log.
 */
fun logNonFatal(throwable: Throwable, extra: String? = null) {
    // A null extra logs just "non-fatal: ".
    Log.w("Flipboard", "non-fatal: ${extra ?: ""}", throwable)
    val properties = if (extra != null) mapOf("extraInfo" to extra) else null
    // Properties are null without an extra; the third argument, attachments, is null.
    Crashes.trackError(throwable, properties, null)
}

/** Reports this error as recovered from; see [logNonFatal]. */
@JvmName("logNonFatalExtension")
fun Throwable.logNonFatal(extra: String? = null) = logNonFatal(this, extra)
