/*
 * Funnels every reporting entry point into one call to the shared non-fatal logger.
 */
package app.ads2

import util.logNonFatal

/**
 * Reports errors the app recovered from (a bad config file, an unexpected server answer...) to
 * the crash reporter as handled errors, and to the log.
 */
object ErrorReporter {
    /** Reports [throwable], with [extra] (e.g. the data that failed to parse) attached when given. */
    @JvmStatic
    @JvmOverloads
    fun report(throwable: Throwable, extra: String? = null) {
        // report, the one-argument logNonFatal and reportError all end in the two-argument
        // logNonFatal.
        logNonFatal(throwable, extra)
    }

    /** Reports [throwable] as a handled error. */
    @JvmStatic
    fun logNonFatal(throwable: Throwable) {
        logNonFatal(throwable, null)
    }

    /** Reports [throwable] as a handled error, with [extra] (what was going on) attached. */
    @JvmStatic
    fun logNonFatal(throwable: Throwable, extra: String?) {
        // The package name is required here, because an unqualified call would resolve to this
        // object's own member and call itself forever.
        util.logNonFatal(throwable, extra)
    }

    /** Reports [throwable] with [data] (e.g. the JSON of the object that was wrong) attached. */
    @JvmStatic
    fun reportError(throwable: Throwable, data: String?) {
        logNonFatal(throwable, data)
    }
}
