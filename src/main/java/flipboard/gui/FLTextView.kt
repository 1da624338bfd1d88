/*
 * Adds to AppCompatTextView text-size setters that take whole numbers, and a switch that adds or
 * removes a text shadow.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The app's text view, the base of the text views that show feed content (attributions,
 * captions, titles).
 */
open class FLTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    /** Sets the text size to [size] in the unit [unit] (a TypedValue.COMPLEX_UNIT_* constant). */
    fun applyTextSize(unit: Int, size: Int) {
        // setTextSize takes a float, so the whole-number size is widened.
        setTextSize(unit, size.toFloat())
    }

    /** The same as [applyTextSize]. */
    fun setTextSizeWithUnit(unit: Int, size: Int) = applyTextSize(unit, size)

    /**
     * Styles the text for an inverted (dark, image-backed) background: with [inverted] a soft dark
     * shadow keeps light text readable over pictures; without it the shadow is removed.
     */
    fun applyInverted(inverted: Boolean) {
        if (inverted) {
            // The shadow has a radius of 2dp, no sideways shift and a shift of 1dp down: at
            // density 3 that is a 6-pixel blur 3 pixels below the text.
            setShadowLayer(resources.displayMetrics.density * 2f, 0f, resources.displayMetrics.density, 0x99000000.toInt())
        } else {
            // A radius of zero removes the shadow layer entirely.
            setShadowLayer(0f, 0f, 0f, 0)
        }
    }
}
