/*
 * Metric-affecting span that swaps the paint's typeface and fakes any bold or italic the old
 * typeface asked for but the new one lacks.
 */
package app.ads2

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Draws the spanned text in [typeface], keeping the paint's size and colour. A null typeface
 * leaves the text as it is.
 */
class CustomTypefaceSpan(private val typeface: Typeface?) : MetricAffectingSpan() {
    /**
     * Drawing and measuring make the same change, so the measured widths match the drawn text.
     */
    override fun updateDrawState(ds: TextPaint) = apply(ds)

    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    private fun apply(paint: Paint) {
        val newTypeface = typeface ?: return
        // Keep a requested bold or italic that the new typeface does not have itself.
        val oldStyle = paint.typeface?.style ?: Typeface.NORMAL
        // These are the style bits of the old typeface that the new one lacks: BOLD_ITALIC over a
        // plain typeface leaves both bits, so bold is faked and the text is skewed.
        val missing = oldStyle and newTypeface.style.inv()
        if (missing and Typeface.BOLD != 0) paint.isFakeBoldText = true
        if (missing and Typeface.ITALIC != 0) paint.textSkewX = -0.25f
        paint.typeface = newTypeface
    }
}
