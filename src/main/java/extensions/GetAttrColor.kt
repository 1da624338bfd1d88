/*
 * Reads a colour from the current theme by resolving an attribute, and throws when the theme
 * leaves the attribute unset.
 */
package extensions

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

/**
 * Resolves the colour that the theme attribute [attr] points at, whether the theme holds a colour
 * value or a colour resource.
 */
fun Context.getAttrColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    if (!theme.resolveAttribute(attr, value, true)) {
        throw IllegalArgumentException("Attribute 0x${Integer.toHexString(attr)} is not set in the theme")
    }
    // A resource reference that is not an inline colour, such as a colour state list file, is
    // loaded through ContextCompat; an inline colour's ARGB value is already in data.
    return if (value.resourceId != 0 && value.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT) {
        ContextCompat.getColor(this, value.resourceId)
    } else {
        value.data
    }
}
