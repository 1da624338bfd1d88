/*
 * Resolves a theme attribute to a colour int, falling back to textColorSecondary.
 */
package toolbox

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

/**
 * The colour the theme of [context] gives the attribute [attrRes]; when the theme does not set
 * it, the theme's secondary text colour.
 */
fun colorFrom(context: Context, @AttrRes attrRes: Int): Int {
    val value = TypedValue()
    if (context.theme.resolveAttribute(attrRes, value, true)) {
        // A resource id means the attribute points to a colour resource, which getColor reads;
        // otherwise data holds the colour inline.
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }
    val fallback = TypedValue()
    context.theme.resolveAttribute(android.R.attr.textColorSecondary, fallback, true)
    // If the fallback is also unset, fallback.data stays 0 and that is returned.
    return if (fallback.resourceId != 0) ContextCompat.getColor(context, fallback.resourceId) else fallback.data
}
