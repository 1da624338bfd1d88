/*
 * Turns an ISO-8601 instant string into epoch milliseconds, returning 0 for null or unparseable
 * input.
 */
package ui.util

import java.time.Instant

object InstantParser {
  fun parseToEpochMillis(dateTimeString: String?): Long {
    if (dateTimeString == null) return 0L
    return runCatching {
        val instant = Instant.parse(dateTimeString)
        instant.toEpochMilli()
      }
      .getOrElse { 0 }
  }
}
