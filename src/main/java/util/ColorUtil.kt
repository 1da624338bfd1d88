/*
 * Builds tint filters and lighter or darker shades of a colour.
 */
package util

import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter

/**
 * Colour helpers for tinting icons.
 */
object ColorUtil {
    /**
     * A filter that paints every non-transparent pixel of a drawable in the given colour, keeping
     * the drawable's alpha.
     */
    @JvmStatic
    fun createColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

    /**
     * A colour with the same hue and alpha whose brightness (HSV value) is multiplied by factor,
     * e.g. 0.67 gives a darker shade for a pressed state. The result is clamped to 0..1.
     */
    @JvmStatic
    fun deriveColor(color: Int, factor: Float): Int {
        val hsv = FloatArray(3)
        // colorToHSV fills hue, saturation and value; only the value, index 2, is scaled.
        Color.colorToHSV(color, hsv)
        // E.g. value 0.9 with factor 0.67 gives 0.603; value 0.8 with factor 1.5 gives 1.2,
        // clamped to 1.
        hsv[2] = (hsv[2] * factor).coerceIn(0f, 1f)
        return Color.HSVToColor(Color.alpha(color), hsv)
    }
}
