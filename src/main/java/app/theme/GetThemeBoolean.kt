package app.theme

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

/**
 * The boolean value of the theme attribute [attrRes] for this context's theme, or [default] when
 * the theme doesn't set it (or sets something that isn't a boolean).
 */
fun Context.getThemeBoolean(@AttrRes attrRes: Int, default: Boolean): Boolean {
    val value = TypedValue()
    if (!theme.resolveAttribute(attrRes, value, true) || value.type != TypedValue.TYPE_INT_BOOLEAN) {
        return default
    }
    return value.data != 0
}
