package app.zenvevik.util

import android.content.Context
import android.text.format.DateUtils

/**
 * How long ago [timeMillis] was, in words ("5 minutes ago", "2 days ago"), or with [abbreviated]
 * in the short form ("5 min. ago"). Moments under a minute ago read "Just now" in the words of
 * the device language.
 */
fun timeAgo(timeMillis: Long, context: Context, abbreviated: Boolean): String {
    val now = System.currentTimeMillis()
    val flags = if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0
    return DateUtils.getRelativeTimeSpanString(timeMillis, now, DateUtils.MINUTE_IN_MILLIS, flags).toString()
}
