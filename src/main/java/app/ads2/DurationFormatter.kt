/*
 * Pure helpers for clock time and for formatting durations, with no shared state.
 */
package app.ads2

import java.util.TimeZone

object DurationFormatter {
    /**
     * The device's local wall-clock time, in seconds since the epoch as if the local time zone
     * were UTC (UTC time plus the zone's current offset), for requests whose answer depends on
     * the user's time of day.
     */
    @JvmStatic
    fun getLocalTimeInSeconds(): Long {
        val now = System.currentTimeMillis()
        // getOffset(now) includes any daylight-saving shift in force at that instant.
        return (now + TimeZone.getDefault().getOffset(now)) / 1000
    }

    /**
     * A running time of [seconds] as the player shows it: "m:ss" under an hour ("4:05"), else
     * "h:mm:ss" ("1:02:03"). Negative values count as 0.
     */
    @JvmStatic
    fun format(seconds: Int): String = format(seconds.toLong())

    @JvmStatic
    fun format(seconds: Long): String {
        val total = seconds.coerceAtLeast(0)
        // 3723 seconds gives 1 hour, 2 minutes and 3 seconds, which formats as "1:02:03".
        val hours = total / 3600
        val minutes = (total % 3600) / 60
        val secs = total % 60
        return if (hours > 0) {
            // Locale.ROOT keeps ASCII digits whatever the device locale is.
            String.format(java.util.Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs)
        } else {
            String.format(java.util.Locale.ROOT, "%d:%02d", minutes, secs)
        }
    }
}
