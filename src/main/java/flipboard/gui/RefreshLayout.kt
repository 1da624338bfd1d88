/*
 * Watches each gesture before SwipeRefreshLayout does. It records where the finger went down and,
 * once the movement is clearly sideways, stops passing events to the pull logic until the next
 * touch starts.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

/**
 * Pull-to-refresh container for a section's paged (flipped) feed. A pull starts only from a drag
 * that is mostly downwards, so sideways flips of the pages inside are never taken for a pull.
 */
class RefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    /** Set once a gesture turned out to be sideways; the rest of it goes to the pages. */
    private var horizontalGesture = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                horizontalGesture = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = abs(ev.x - downX)
                val dy = abs(ev.y - downY)
                // With a 16 px slop, moving 30 px sideways and 10 px down marks the gesture as
                // sideways, and the flag then holds even if the drag turns downwards.
                if (!horizontalGesture && dx > touchSlop && dx > dy) {
                    horizontalGesture = true
                }
            }
        }
        // Returning false leaves the remaining events with the pages inside.
        return !horizontalGesture && super.onInterceptTouchEvent(ev)
    }
}
