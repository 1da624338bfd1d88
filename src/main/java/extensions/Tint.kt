/*
 * Tints a drawable without changing the state it shares with its resource.
 */
package extensions

import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.core.graphics.drawable.DrawableCompat

/**
 * This drawable painted in [color]. It is mutated first, so the tint does not reach other
 * drawables loaded from the same resource.
 */
fun Drawable.tint(@ColorInt color: Int): Drawable {
    // It is mutated both before and after wrapping, so neither the original nor the wrapper shares
    // tint state with other copies.
    val tinted = DrawableCompat.wrap(mutate()).mutate()
    DrawableCompat.setTint(tinted, color)
    return tinted
}
