package app.feed.actionbar

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snap helper that snaps to the child closest to the center among the children accepted by
 * [canSnapToChild].
 */
class SnapToChildHelper(private val canSnapToChild: (View) -> Boolean) : LinearSnapHelper() {
    private var orientationHelper: OrientationHelper? = null
    /**
     * Returns the child view closest to the center. [canSnapToChild] returns true for views that
     * should be considered for centering.
     */
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        val childCount = layoutManager.childCount
        // With no children there is nothing to snap to.
        if (childCount == 0) {
            return null
        }

        val orientationHelper = getOrientationHelper(layoutManager)

        var closestChild: View? = null
        val center = if (layoutManager.clipToPadding) {
            orientationHelper.startAfterPadding + orientationHelper.totalSpace / 2
        } else {
            orientationHelper.end / 2
        }
        // The maximum value lets the first accepted child always become the closest.
        var absClosest = Integer.MAX_VALUE

        for (i in 0 until childCount) {
            val child = layoutManager.getChildAt(i) ?: continue
            // Rejected children are skipped. If every child is rejected, null is returned.
            if (!canSnapToChild(child)) continue

            val childCenter = orientationHelper.getDecoratedStart(child) + orientationHelper.getDecoratedMeasurement(child) / 2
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
    private fun getOrientationHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        // The comparison is by identity. A different layout manager gets a new helper, and the
        // same one reuses the cached helper.
        if (orientationHelper == null || orientationHelper!!.layoutManager !== layoutManager) {
            orientationHelper = OrientationHelper.createVerticalHelper(layoutManager)
        }
        return orientationHelper as OrientationHelper
    }

    override fun onFling(velocityX: Int, velocityY: Int): Boolean {
        // Always let the RecyclerView handle flinging by itself.
        return false
    }
}
