/*
 * Shrinks a text field's font until its hint fits its width.
 */
package util

import android.util.TypedValue
import android.widget.TextView

/** Sizes text fields so their hint fits on one line. */
object HintFitter {
    /**
     * Shrinks [textView]'s text size, one pixel at a time, until [hint] fits in [availableWidth]
     * pixels, but not below [minTextSizePx]; [density] is the screen density the sizes are for
     * (the step never goes under a tenth of a dp).
     */
    @JvmStatic
    fun fit(textView: TextView, hint: String, availableWidth: Int, minTextSizePx: Int, density: Float) {
        if (availableWidth <= 0 || hint.isEmpty()) return
        val paint = textView.paint
        var size = textView.textSize
        // At least one pixel per step, e.g. density 3 steps by 1px, so 48px down to 36px takes at
        // most 12 steps.
        val step = maxOf(1f, density / 10f)
        while (size > minTextSizePx && paint.measureText(hint) > availableWidth) {
            // Clamping keeps the last step from going below the minimum.
            size = maxOf(minTextSizePx.toFloat(), size - step)
            paint.textSize = size
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
    }
}
