/*
 * Reparents a view into another container at full size and can fade it in from transparent.
 */
package utils

import android.view.View
import android.view.ViewGroup

/**
 * Moves this view out of its current parent into [target] (into [target] itself when it is a
 * container, else into [target]'s parent), filling it; with [fadeIn] the view fades in there.
 */
fun View.beam(target: View, fadeIn: Boolean) {
    // When neither the target nor its parent is a ViewGroup, nothing moves and the view stays
    // where it was.
    val destination = (target as? ViewGroup) ?: (target.parent as? ViewGroup) ?: return
    (parent as? ViewGroup)?.removeView(this)
    // The view must be removed first, because addView throws for a view that still has a parent.
    destination.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    if (fadeIn) {
        alpha = 0f
        animate().alpha(1f).start()
    }
}
