package extensions

import android.content.Context
import kotlin.math.roundToInt

/** This many dp as pixels on [context]'s screen, rounded (e.g. 300 dp at density 2 is 600 px). */
fun Int.toDp(context: Context): Int = (this * context.resources.displayMetrics.density).roundToInt()
