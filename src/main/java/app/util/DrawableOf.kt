package app.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/** The drawable [resId] of this context's theme; throws when the resource does not exist. */
fun Context.drawableOf(@DrawableRes resId: Int): Drawable =
    requireNotNull(ContextCompat.getDrawable(this, resId)) { "no drawable $resId" }

/** [Context.drawableOf] for callers that pass the context as an argument. */
@JvmName("drawableOfContext")
fun drawableOf(context: Context, @DrawableRes resId: Int): Drawable = context.drawableOf(resId)
