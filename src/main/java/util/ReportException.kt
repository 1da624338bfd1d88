/*
 * Forwards both arguments to logNonFatal.
 */
package util

/**
 * Reports [throwable], which the app recovered from, with [message] telling what failed.
 */
fun reportException(throwable: Throwable, message: String? = null) {
    logNonFatal(throwable, message)
}
