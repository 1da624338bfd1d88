/*
 * Finds a SwipeRefreshLayout by walking the view tree and sets its spinner.
 */
package uh

import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Shows or hides the pull-to-refresh spinner of a section's view.
 */
object RefreshHelper {

    /**
     * Sets the refreshing state of the first SwipeRefreshLayout found at or below [rootView]; a
     * view tree without one is left as it is.
     */
    fun setRefreshing(rootView: View, refreshing: Boolean) {
        findRefreshLayout(rootView)?.isRefreshing = refreshing
    }

    private fun findRefreshLayout(view: View): SwipeRefreshLayout? {
        // A match at the root stops the search, so refresh layouts nested inside it are never
        // reached.
        if (view is SwipeRefreshLayout) {
            return view
        }
        if (view is ViewGroup) {
            // Depth-first in child order: the first match in an earlier child wins over later
            // siblings.
            for (i in 0 until view.childCount) {
                findRefreshLayout(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
}
