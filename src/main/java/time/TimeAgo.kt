package time

import android.content.Context
import ui.util.timeAgo as relativeTimeAgo

/**
 * How long ago this timestamp (in seconds, as feeds give it) was, for people: short ("5m",
 * "2h"...) with [useShortStrings], else in words; older than a week, the date (see [ui.util.timeAgo]).
 */
fun Long.timeAgo(context: Context, useShortStrings: Boolean): String = relativeTimeAgo(context, useShortStrings)
