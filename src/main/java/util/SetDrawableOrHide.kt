/*
 * Sets or clears an ImageView's drawable and switches its visibility to match.
 */
package util

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

/**
 * Shows the drawable, or hides the view (GONE) when there is none.
 */
fun ImageView.setDrawableOrHide(drawable: Drawable?) {
    if (drawable == null) {
        // Clearing the drawable means the hidden view keeps no reference to the old one.
        setImageDrawable(null)
        visibility = View.GONE
    } else {
        setImageDrawable(drawable)
        visibility = View.VISIBLE
    }
}
