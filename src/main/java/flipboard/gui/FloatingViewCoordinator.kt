/*
 * Tracks the single floating view in one field and keeps it in step with the container's children.
 * attach swaps views, detach removes only the current one, and reset clears both the child and the
 * field.
 */
package flipboard.gui

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Keeps the views that float over a feed list (a persistent video ad, for instance) in [container]:
 * at most one is shown at a time, and a fresh feed removes it.
 */
class FloatingViewCoordinator(private val container: FrameLayout) {
    /** The view floating over the list now, if any. */
    var floatingView: View? = null
        private set

    /** Whether a view floats over the list now. */
    val hasFloatingView: Boolean
        get() = floatingView != null

    /** Shows [view] over the list at the bottom, replacing any view floating there before. */
    fun attach(view: View, layoutParams: FrameLayout.LayoutParams = defaultLayoutParams()) {
        // Attaching the current view again does nothing, so its layout parameters stay as they
        // were.
        if (floatingView === view) return
        floatingView?.let { container.removeView(it) }
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, layoutParams)
        floatingView = view
    }

    /** Removes [view] if it is the one floating over the list. */
    fun detach(view: View) {
        // Detaching a view that was already replaced leaves the newer one in place.
        if (floatingView === view) {
            container.removeView(view)
            floatingView = null
        }
    }

    /** Removes whatever floats over the list (a fresh feed starts without it). */
    fun reset() {
        floatingView?.let { container.removeView(it) }
        floatingView = null
    }

    /**
     * The default fills the full width, takes the view's own height and pins it to the container's
     * bottom.
     */
    private fun defaultLayoutParams() = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        android.view.Gravity.BOTTOM
    )
}
