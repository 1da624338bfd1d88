/*
 * Text span that lowers the alpha of whatever color the paint already has. Red, green and blue
 * stay unchanged.
 */
package app.ads2

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

class AlphaSpan(private val alphaPercent: Float) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(ds: TextPaint) {
        val originalColor = ds.color
        // Only alpha is scaled. For example, alphaPercent 0.5 on an opaque color gives
        // round(127.5) = 128.
        ds.color = Color.argb(
            (Color.alpha(originalColor) * alphaPercent).roundToInt(),
            Color.red(originalColor),
            Color.green(originalColor),
            Color.blue(originalColor)
        )
    }
}
