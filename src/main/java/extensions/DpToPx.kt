package extensions

import android.content.Context
import kotlin.math.roundToInt

/** These density-independent pixels in pixels of the screen of [context]. */
fun Float.dpToPx(context: Context): Int = (this * context.resources.displayMetrics.density).roundToInt()
