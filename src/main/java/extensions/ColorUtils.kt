/*
 * Gathers colour helpers: filters, tinting, parsing and theme lookups. The filters all use
 * PorterDuff SRC_IN, which paints the filter's colour wherever the drawable has alpha and keeps
 * its shape. Resource ids are resolved through ContextCompat for the context's theme. parseColor
 * and getBooleanAttr return a fallback instead of throwing when the input or the theme gives
 * nothing usable.
 */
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

    /** A filter that paints in the colour resource [colorRes]. */
    fun colorFilterFromResource(context: Context, @ColorRes colorRes: Int): ColorFilter =
        createColorFilter(ContextCompat.getColor(context, colorRes))

    /** A filter that paints in [color] (same as [createColorFilter]). */
    fun colorFilterFromColor(color: Int): ColorFilter = createColorFilter(color)

    /** A filter that paints in [color] (same as [createColorFilter]). */
    fun colorFilter(color: Int): ColorFilter = createColorFilter(color)

    /** A copy of [drawable] painted in [color], leaving [drawable] itself as it was. */
    fun tint(drawable: android.graphics.drawable.Drawable, color: Int): android.graphics.drawable.Drawable {
        // A copy from constantState, mutated, gets its own state, so other drawables sharing that
        // state keep their look. Without a constantState, the given drawable itself is mutated and
        // tinted.
        val copy = drawable.constantState?.newDrawable()?.mutate() ?: drawable.mutate()
        copy.colorFilter = createColorFilter(color)
        return copy
    }

    /**
     * The colour a server sends as text ("#rrggbb", "#aarrggbb" or the same without "#"); a
     * missing or unreadable value gives transparent.
     */
    @JvmStatic
    fun parseColor(color: String?): Int {
        // Null, empty and whitespace-only strings all give transparent.
        if (color.isNullOrBlank()) return android.graphics.Color.TRANSPARENT
        // Surrounding spaces are dropped, so " #ff0000 " parses.
        val text = color.trim()
        return try {
            // "ff0000" becomes "#ff0000", which is opaque red 0xFFFF0000.
            android.graphics.Color.parseColor(if (text.startsWith("#")) text else "#$text")
        } catch (e: IllegalArgumentException) {
            // A bad value such as "abc" becomes "#abc". parseColor rejects its length, so the
            // result is transparent, and the same happens with a name like "red".
            android.graphics.Color.TRANSPARENT
        }
    }

    /** The colour [colorRes] names, resolved for the context's theme. */
    @JvmStatic
    fun getColor(context: Context, @ColorRes colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    /** The drawable [drawableRes] names, resolved for the context's theme. */
    @JvmStatic
    fun getDrawable(context: Context, @androidx.annotation.DrawableRes drawableRes: Int): android.graphics.drawable.Drawable =
        ContextCompat.getDrawable(context, drawableRes)
            ?: throw android.content.res.Resources.NotFoundException("Drawable 0x${Integer.toHexString(drawableRes)}")

    /** The boolean the theme attribute [attr] holds, or [defaultValue] when the theme leaves it unset. */
    @JvmStatic
    fun getBooleanAttr(context: Context, @androidx.annotation.AttrRes attr: Int, defaultValue: Boolean): Boolean {
        val value = android.util.TypedValue()
        // The attribute must resolve and hold a boolean; an attribute set to another type also
        // gives defaultValue.
        if (!context.theme.resolveAttribute(attr, value, true) || value.type != android.util.TypedValue.TYPE_INT_BOOLEAN) {
            return defaultValue
        }
        // Any non-zero data counts as true.
        return value.data != 0
    }
}
