package app.ads2

import util.logNonFatal

/**
 * Reports this failure to the crash reporting service as a non-fatal, with [operation] as its
 * context.
 */
fun Throwable.logToServer(operation: String?) {
    logNonFatal(this, operation)
}
