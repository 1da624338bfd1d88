/*
 * Resolves an id that is either a colour resource or a theme attribute. An id of 0 skips the
 * type-name lookup, which would throw, and goes to ContextCompat.getColor.
 */
package util

import android.content.Context
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * The colour of the colour resource [colorRes] for this context's theme (colour state lists give
 * their default colour). A theme attribute id (R.attr...) is resolved through the theme.
 */
fun Context.resolveColor(@ColorRes colorRes: Int): Int =
    if (colorRes != 0 && resources.getResourceTypeName(colorRes) == "attr") getThemeColor(colorRes)
    else ContextCompat.getColor(this, colorRes)

/**
 * The extension and this function compile to the same JVM signature, so this one gets its own JVM
 * name.
 */
@JvmName("resolveColorOf")
fun resolveColor(context: Context, @ColorRes colorRes: Int): Int = context.resolveColor(colorRes)
