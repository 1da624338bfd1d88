/*
 * A text span that swaps the typeface for both measuring and drawing, so line layout and painting
 * agree.
 */
package util

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Draws the spanned text in [typeface] (keeping the style bits the typeface lacks, such as a
 * fake bold); a null typeface leaves the text as it is.
 */
class CustomFontSpan(private val typeface: Typeface?) : MetricAffectingSpan() {

    override fun updateDrawState(textPaint: TextPaint) = apply(textPaint)

    override fun updateMeasureState(textPaint: TextPaint) = apply(textPaint)

    private fun apply(paint: Paint) {
        val typeface = typeface ?: return
        val oldStyle = paint.typeface?.style ?: 0
        // Style bits the old typeface has and the new one lacks, e.g. old BOLD_ITALIC with new
        // NORMAL leaves both bits missing.
        val missing = oldStyle and typeface.style.inv()
        if (missing and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (missing and Typeface.ITALIC != 0) {
            // A negative skew slants the glyphs to fake italic.
            paint.textSkewX = -0.25f
        }
        paint.typeface = typeface
    }
}
