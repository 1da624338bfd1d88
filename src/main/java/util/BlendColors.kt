/*
 * Blends two ARGB colours linearly, channel by channel.
 */
package util

import android.graphics.Color

/** The colour [ratio] (0..1) of the way from [from] to [to], channel by channel, alpha included. */
fun blendColors(from: Int, to: Int, ratio: Float): Int {
    val t = ratio.coerceIn(0f, 1f)
    // Adding 0.5 before truncating rounds to the nearest value: blending 0 and 255 at 0.5 gives
    // 127.5 + 0.5, so 128.
    fun mix(a: Int, b: Int) = (a + (b - a) * t + 0.5f).toInt()
    return Color.argb(
        mix(Color.alpha(from), Color.alpha(to)),
        mix(Color.red(from), Color.red(to)),
        mix(Color.green(from), Color.green(to)),
        mix(Color.blue(from), Color.blue(to))
    )
}
