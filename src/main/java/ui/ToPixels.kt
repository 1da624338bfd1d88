package ui

import android.content.Context
import kotlin.math.roundToInt

/** [dp] density-independent pixels in pixels of the screen of [context]. */
fun toPixels(dp: Int, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()
