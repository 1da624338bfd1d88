package extensions

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Colour helpers that work from colour resources.
 */
object ColorUtils {
    /**
     * A filter that paints a drawable in the colour [colorRes] names (resolved for the context's
     * theme), keeping the drawable's alpha.
     */
    @JvmStatic
    fun colorFilter(context: Context, @ColorRes colorRes: Int): ColorFilter =
        PorterDuffColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN)

    /** A filter that paints a drawable in [color] (an ARGB value), keeping the drawable's alpha. */
    @JvmStatic
    fun createColorFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
