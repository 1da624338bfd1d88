/*
 * Implemented by the logger that CreateFlipOptionsFactory provides; the operation name may be
 * null.
 */
package app.config2

/**
 * Logs a failure that the user doesn't see, with the operation that failed.
 */
interface ErrorLogger {
    fun log(th: Throwable, operation: String?)
}
