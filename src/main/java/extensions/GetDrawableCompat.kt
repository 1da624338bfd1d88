package extensions

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/**
 * The drawable of a drawable resource, vector drawables included, resolved against this context's
 * theme. Throws Resources.NotFoundException when the resource does not exist.
 */
fun Context.getDrawableCompat(@DrawableRes drawableRes: Int): Drawable =
    AppCompatResources.getDrawable(this, drawableRes)
        ?: throw android.content.res.Resources.NotFoundException("Drawable resource #0x" + Integer.toHexString(drawableRes))

/**
 * The drawable of [drawableRes] in [context]; resource 0 (none given) gives a transparent
 * drawable.
 */
@JvmName("getDrawableCompatOf")
fun getDrawableCompat(context: Context, @DrawableRes drawableRes: Int): Drawable =
    if (drawableRes == 0) android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT)
    else context.getDrawableCompat(drawableRes)
