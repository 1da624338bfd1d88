package time

/** Converts a duration or timestamp in seconds (as the server gives them) to milliseconds. */
fun Long.toMillis(): Long = this * 1000

/** Converts a duration in seconds (as the server gives them) to milliseconds. */
fun Int.toMillis(): Long = toLong() * 1000

/** Converts a duration in [seconds] to milliseconds, for callers that pass the value as an argument. */
@JvmName("secondsToMillis")
fun toMillis(seconds: Long): Long = seconds.toMillis()
