/*
 * Tints drawables through DrawableCompat, which applies the tint the same way across platform
 * versions.
 */
package extensions

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

/** Drawable helpers. */
object DrawableUtils {
    /**
     * [drawable] painted in [color] (an ARGB value). The drawable is mutated first, so other users
     * of the same resource keep their colour.
     */
    @JvmStatic
    fun tint(drawable: Drawable, color: Int): Drawable {
        // The wrapper, not the argument, gets the tint and is returned.
        val wrapped = DrawableCompat.wrap(drawable.mutate())
        DrawableCompat.setTint(wrapped, color)
        return wrapped
    }
}
