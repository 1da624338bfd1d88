/*
 * Turns a colour resource or a colour theme attribute into a colour value.
 */
package extensions

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AnyRes
import androidx.core.content.ContextCompat

/**
 * The colour [resId] stands for: a theme attribute is resolved in this context's theme, a colour
 * resource is read directly. An attribute the theme doesn't set gives transparent.
 */
fun Context.colorOf(@AnyRes resId: Int): Int {
    // Anything whose resource type isn't "attr" is read as a colour resource.
    if (resources.getResourceTypeName(resId) != "attr") {
        return ContextCompat.getColor(this, resId)
    }
    val value = TypedValue()
    // An attribute the theme doesn't resolve gives 0, which is transparent.
    if (!theme.resolveAttribute(resId, value, true)) return 0
    // A non-zero resourceId means the attribute points at a colour resource, which is then loaded;
    // otherwise data holds the colour value itself.
    return if (value.resourceId != 0) ContextCompat.getColor(this, value.resourceId) else value.data
}

/** [Context.colorOf] for callers that pass the context as an argument. */
@JvmName("colorOfContext")
fun colorOf(context: Context, @AnyRes resId: Int): Int = context.colorOf(resId)
