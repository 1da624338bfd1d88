/*
 * Puts a SwipeFrame into the window as the real content view and routes setContentView into it, so
 * the caller's view is always the frame's single child. The frame takes a horizontal drag away
 * from the children and moves and fades that child with the finger. On release it either slides
 * the child off the side and dismisses the dialog, or slides it back.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * A dialog whose content can be flung away sideways. The content follows the finger while it is
 * dragged horizontally; releasing it past a third of its width (or with a fast fling) dismisses
 * the dialog, anything less slides it back. Swiping can be turned off with setSwipeDismissable.
 */
class SwipeDismissDialog(context: Context) : Dialog(context) {

    private var swipeDismissable = true
    private val swipeFrame = SwipeFrame(context)

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent window background leaves only the content visible while it slides.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Calling super sets the frame itself as the content; the overrides below then place the
        // caller's view inside it.
        super.setContentView(swipeFrame)
    }

    fun setSwipeDismissable(swipeDismissable: Boolean) {
        this.swipeDismissable = swipeDismissable
    }

    override fun setContentView(view: View) {
        // Clearing first keeps a single child, which onTouchEvent reads with getChildAt(0).
        swipeFrame.removeAllViews()
        swipeFrame.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    override fun setContentView(layoutResID: Int) {
        setContentView(layoutInflater.inflate(layoutResID, swipeFrame, false))
    }

    private inner class SwipeFrame(context: Context) : FrameLayout(context) {
        private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        /**
         * Eight times the system minimum, so speed alone dismisses the dialog only on a clearly
         * fast fling.
         */
        private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity * 8
        private var downX = 0f
        private var downY = 0f
        private var downTime = 0L
        private var dragging = false

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            if (!swipeDismissable) return false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX
                    downY = ev.rawY
                    downTime = ev.eventTime
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - downX
                    val dy = ev.rawY - downY
                    // Only a mostly horizontal drag is taken from the children, so their taps and
                    // vertical scrolling keep working.
                    if (abs(dx) > touchSlop && abs(dx) > abs(dy) * 2) {
                        dragging = true
                    }
                }
            }
            return dragging
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (!swipeDismissable) return super.onTouchEvent(event)
            val content = getChildAt(0) ?: return false
            val dx = event.rawX - downX
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    downTime = event.eventTime
                    // This case is reached when no child took the down event; returning true
                    // brings the rest of the gesture here.
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Here any move drags the content, without the slop test made in
                    // onInterceptTouchEvent.
                    dragging = true
                    content.translationX = dx
                    // The content fades with the distance: on content 600 px wide, 150 px across
                    // gives alpha 0.75.
                    content.alpha = 1f - (abs(dx) / content.width.coerceAtLeast(1)).coerceIn(0f, 1f)
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val elapsed = (event.eventTime - downTime).coerceAtLeast(1)
                    // This is the average speed in px per second over the whole gesture: 120 px in
                    // 100 ms is 1200 px/s.
                    val velocity = abs(dx) * 1000f / elapsed
                    // A cancel never dismisses; it only slides the content back.
                    val dismiss = event.actionMasked == MotionEvent.ACTION_UP && dragging &&
                        (abs(dx) > content.width / 3f || velocity > minFlingVelocity)
                    dragging = false
                    if (dismiss) {
                        // The content leaves in the direction of the drag, moving a full width
                        // away before dismiss runs.
                        val target = if (dx > 0) content.width.toFloat() else -content.width.toFloat()
                        content.animate().translationX(target).alpha(0f).setDuration(150)
                            .withEndAction { dismiss() }.start()
                    } else {
                        content.animate().translationX(0f).alpha(1f).setDuration(150).start()
                    }
                    return true
                }
            }
            return super.onTouchEvent(event)
        }
    }
}
