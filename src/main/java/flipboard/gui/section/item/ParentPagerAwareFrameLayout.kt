package flipboard.gui.section.item

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

class ParentPagerAwareFrameLayout(context: Context) : FrameLayout(context) {

    private var downX = 0f
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    // Keeps the gesture in the child while it can scroll along the parent pager's orientation,
    // and lets the parents intercept it otherwise
    private fun requestParentIntercept(e: MotionEvent) {
        // Without a ViewPager2 ancestor, touches are passed through untouched.
        getParentViewPager()?.let { pager ->
            val orientation = pager.orientation
            // Nothing to do if the child can't scroll either way along the pager's orientation
            if (!canScrollInDirection(orientation, -1f) && !canScrollInDirection(orientation, 1f))
                return
            if (e.action == MotionEvent.ACTION_DOWN) {
                downX = e.x
                downY = e.y
                // On touch down, parents are held off so the pager cannot take the gesture before
                // its direction is known.
                parent.requestDisallowInterceptTouchEvent(true)
            } else if (e.action == MotionEvent.ACTION_MOVE) {
                val dx = e.x - downX
                val dy = e.y - downY
                val isHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL
                // Movement along the pager's axis counts half. For example, with a horizontal
                // pager, dx 30 and dy 20 give 15 against 20, so the gesture is treated as
                // perpendicular. Parallel motion must be over twice the perpendicular to win.
                val xMove = abs(dx) * if (isHorizontal) 0.5f else 1f
                val yMove = abs(dy) * if (isHorizontal) 1f else 0.5f
                if (xMove > touchSlop || yMove > touchSlop) {
                    if (isHorizontal == (yMove > xMove)) {
                        // Gesture is perpendicular, allow all parents to intercept
                        parent.requestDisallowInterceptTouchEvent(false)
                    } else {
                        // Gesture is parallel, query child if movement in that direction is possible
                        if (canScrollInDirection(orientation, if (isHorizontal) dx else dy)) {
                            // Child can scroll, disallow all parents to intercept
                            parent.requestDisallowInterceptTouchEvent(true)
                        } else {
                            // Child cannot scroll, allow all parents to intercept
                            parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
            }
        }
    }

    private fun canScrollInDirection(orientation: Int, direction: Float): Boolean {
        // The sign is flipped because a finger moving right or down scrolls content toward the
        // start, so a positive delta asks whether the child can scroll in the negative direction.
        val d = -Math.signum(direction).toInt()
        return when (orientation) {
            ViewPager2.ORIENTATION_HORIZONTAL -> getChild()?.canScrollHorizontally(d) ?: false
            ViewPager2.ORIENTATION_VERTICAL -> getChild()?.canScrollVertically(d) ?: false
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Only the first child is checked for scrollability.
     */
    private fun getChild() = if(childCount > 0) getChildAt(0) else null

    private fun getParentViewPager(): ViewPager2? {
        var v: View? = parent as? View
        // The search goes up to the nearest ViewPager2 and stops at a non-View parent.
        while (v != null && v !is ViewPager2) {
            val parent = v.parent
            v = if (parent is View) parent else null
        }
        return v as? ViewPager2
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        requestParentIntercept(e)
        // This view never intercepts for itself beyond FrameLayout's default; it only tells its
        // parents whether they may.
        return super.onInterceptTouchEvent(e)
    }
}
