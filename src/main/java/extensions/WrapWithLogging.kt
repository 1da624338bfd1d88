/*
 * Adds a side effect that logs stream errors; subscribers still get the same error.
 */
package extensions

import io.reactivex.Observable
import util.Logger

/** Logs a failure of this request on the main log channel before passing it on. */
fun <T> Observable<T>.wrapWithLogging(): Observable<T> =
    doOnError { error ->
        val log = Logger.main
        // Nothing is logged while the main logger is disabled.
        if (log.isEnabled) {
            android.util.Log.w(Logger.tag, "request failed", error)
        }
    }
