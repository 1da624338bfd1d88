/*
 * Snaps a horizontally scrolling RecyclerView so that the target item's leading edge lines up with
 * the list's start padding, instead of the centering done by LinearSnapHelper. findSnapView
 * chooses the target: for a LinearLayoutManager it rejects vertical orientation and uses
 * findStartView, and for other layout managers it defers to the parent class.
 * calculateDistanceToFinalSnap then turns that view into a horizontal scroll offset with
 * distanceToStart. Both paths share one cached OrientationHelper that is created on first use.
 */
package app.ads2

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.OrientationHelper

class StartSnapHelper : LinearSnapHelper() {
    /**
     * This is built from the first layout manager seen and reused on every later call.
     */
    private var verticalHelper: OrientationHelper? = null

    /**
     * OrientationHelper 인스턴스를 가져온다.
     */
    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        var helper = verticalHelper
        if (helper == null) {
            // A horizontal helper is created, which matches the horizontal-only checks in both
            // callers.
            helper = OrientationHelper.createHorizontalHelper(layoutManager)
            verticalHelper = helper
        }

        return helper
    }

    /**
     * 화면 시작 반경을 구한다.
     */
    private fun distanceToStart(targetView: View, helper: OrientationHelper): Int {
        // For example, a decorated start of 40 with start padding 16 gives 24, which scrolls
        // forward 24 px. A negative result means the item is partly past the start edge.
        return helper.getDecoratedStart(targetView) - helper.startAfterPadding
    }

    /**
     * 첫번째로 보이는 아이템이 절반 이상 보이면 그 아이템을, 아니면 다음 아이템을 반환한다.
     * 마지막 아이템이 보이면 null 을 반환한다.
     */
    private fun findStartView(layoutManager: RecyclerView.LayoutManager, helper: OrientationHelper): View? {
        if (layoutManager !is LinearLayoutManager) {
            return super.findSnapView(layoutManager)
        }

        val firstChild = layoutManager.findFirstVisibleItemPosition()
        // Once the last item is fully visible, no snap target is returned, so the list can rest at
        // its end.
        val isLastItemVisible = (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1)
        if (firstChild == RecyclerView.NO_POSITION || isLastItemVisible) {
            return null
        }

        val child = layoutManager.findViewByPosition(firstChild)
        // The decorated end of the first visible child measures how much of it still shows. With a
        // width of 300, an end of 200 keeps that child, while an end of 120 (less than 150) moves
        // to the next item.
        var currentVisibleItemSize = helper.getDecoratedEnd(child)
        val widthSize = helper.getDecoratedMeasurement(child)

        return if (currentVisibleItemSize >= widthSize / 2 && currentVisibleItemSize > 0) {
            child
        } else {
            val lastChild = layoutManager

            if (lastChild.findLastCompletelyVisibleItemPosition() == lastChild.itemCount - 1)
            // 마지막 아이템
                null
            else
            // 첫번째 아이템 +1 => 다음 아이템 반환
                layoutManager.findViewByPosition(firstChild + 1)
        }
    }

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val out = IntArray(2)
        out[0] = 0
        out[1] = 0

        // Only horizontal managers are accepted, and the vertical offset always stays 0.
        if (!layoutManager.canScrollHorizontally()) {
            throw IllegalStateException("Vertical linear layout managers are not supported")
        }

        out[0] = distanceToStart(targetView, getVerticalHelper(layoutManager))
        return out
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        return when (layoutManager) {
            is LinearLayoutManager -> {
                if (!layoutManager.canScrollHorizontally()) {
                    throw IllegalStateException("Vertical linear layout managers are not supported")
                }
                findStartView(layoutManager, getVerticalHelper(layoutManager))
            }

            else -> {
                super.findSnapView(layoutManager)
            }
        }
    }
}
