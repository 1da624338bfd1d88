package extensions

import android.content.Context
import kotlin.math.roundToInt

/** These screen pixels in density-independent pixels, for the screen of [context]. */
fun Int.pxToDp(context: Context): Int = (this / context.resources.displayMetrics.density).roundToInt()

/** [px] screen pixels in density-independent pixels, for the screen of [context]. */
@JvmName("pxToDpOf")
fun pxToDp(px: Int, context: Context): Int = px.pxToDp(context)
