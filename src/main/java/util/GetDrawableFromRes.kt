/*
 * Loads a drawable resource through AppCompat as a mutable copy.
 */
package util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

/**
 * A new, mutable drawable for the resource, so callers can change its bounds or tint without
 * affecting other users of the same resource.
 */
fun getDrawableFromRes(context: Context, @DrawableRes drawableRes: Int): Drawable {
    val drawable = AppCompatResources.getDrawable(context, drawableRes)
        ?: throw IllegalArgumentException("Drawable resource $drawableRes not found")
    // mutate gives this drawable its own state; without it a tint would change every drawable
    // sharing the resource's constant state.
    return drawable.mutate()
}
