package time

import android.content.Context
import ui.util.relativeTimeCompact as compactAge

/** The short age of [time] ("5m", "3h", "2d"), as [ui.util.relativeTimeCompact] gives it. */
fun relativeTimeCompact(time: Long, context: Context): String = time.compactAge(context)
