package app.feed.actionbar

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.u_2

/**
 * Snap helper that snaps to the child closest to the center among the children accepted by
 * [canSnapToChild].
 */
class SnapToChildHelper(private val canSnapToChild: (View) -> Boolean) : androidx.recyclerview.widget.q_2() {
    private var orientationHelper: u_2? = null
    /**
     * Returns the child view closest to the center. [canSnapToChild] returns true for views that
     * should be considered for centering.
     */
    override fun h(layoutManager: RecyclerView.p_2): View? {
        val childCount = layoutManager.K()
        // With no children there is nothing to snap to.
        if (childCount == 0) {
            return null
        }

        val orientationHelper = getOrientationHelper(layoutManager)

        var closestChild: View? = null
        val center = if (layoutManager.O()) {
            orientationHelper.n() + orientationHelper.o() / 2
        } else {
            orientationHelper.h() / 2
        }
        // The maximum value lets the first accepted child always become the closest.
        var absClosest = Integer.MAX_VALUE

        for (i in 0 until childCount) {
            val child = layoutManager.J(i) ?: continue
            // Rejected children are skipped. If every child is rejected, null is returned.
            if (!canSnapToChild(child)) continue

            val childCenter = orientationHelper.g(child) + orientationHelper.e(child) / 2
            val absDistance = Math.abs(childCenter - center)

            /** if child center is closer than previous closest, set it as closest  */
            if (absDistance < absClosest) {
                absClosest = absDistance
                closestChild = child
            }
        }
        return closestChild
    }

    // Recreates the helper whenever the layout manager has changed
    private fun getOrientationHelper(layoutManager: RecyclerView.p_2): u_2 {
        // The comparison is by identity. A different layout manager gets a new helper, and the
        // same one reuses the cached helper.
        if (orientationHelper == null || orientationHelper!!.k() !== layoutManager) {
            orientationHelper = u_2.c(layoutManager)
        }
        return orientationHelper as u_2
    }

    override fun a(velocityX: Int, velocityY: Int): Boolean {
        // Always let the RecyclerView handle flinging by itself.
        return false
    }
}
