/*
 * Resolves a theme attribute to a colour int, for Kotlin and Java callers.
 */
package util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

/**
 * The colour the context's theme gives a colour attribute. The attribute may hold a colour value
 * or a reference to a colour resource (or colour state list, whose default colour is used).
 */
fun Context.getThemeColor(@AttrRes attrRes: Int): Int {
    val typedValue = TypedValue()
    // resolveRefs true follows references, so typedValue holds either a colour literal or the
    // final resource.
    if (!theme.resolveAttribute(attrRes, typedValue, true)) {
        throw IllegalArgumentException("Theme attribute $attrRes is not set in the current theme")
    }
    return if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
        typedValue.data
    } else {
        ContextCompat.getColor(this, typedValue.resourceId)
    }
}

/**
 * The extension above compiles to a static getThemeColor(Context, int), so this function needs
 * another JVM name.
 */
@JvmName("getThemeColorOf")
fun getThemeColor(context: Context, @AttrRes attrRes: Int): Int = context.getThemeColor(attrRes)
