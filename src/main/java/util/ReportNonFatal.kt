package util

/** Reports [throwable] to the crash reporter as a non-fatal error, with [extra] context when given. */
fun reportNonFatal(throwable: Throwable, extra: String?) = logNonFatal(throwable, extra)
