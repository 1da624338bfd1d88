/*
 * Lets a WebView act as a nested scrolling child, so a vertical drag is offered to the parent both
 * before and after the page scrolls. The nested scrolling calls all go to one
 * NestedScrollingChildHelper, and onTouchEvent drives them. On each move the parent may consume
 * part of the delta and shift this view in the window. Those shifts are taken out of lastY and
 * added up in nestedOffsetY, so later touch coordinates stay consistent.
 */
package ui.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import kotlin.math.max

/**
 * WebView that shares its vertical touch scrolling with a nested scrolling parent.
 */
open class NestedScrollWebView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = android.R.attr.webViewStyle
) : WebView(context, attrs, defStyle), NestedScrollingChild {
    private val nestedScrollingChildHelper: NestedScrollingChildHelper by lazy { NestedScrollingChildHelper(this) }
    /**
     * Reused output arrays for the helper; index 1 holds the vertical value.
     */
    private val windowOffset = IntArray(2)
    private val consumedDelta = IntArray(2)
    private var nestedOffsetY = 0
    private var lastY = 0

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean) =
        nestedScrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float) =
        nestedScrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY)

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?
    ) = nestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?
    ) = nestedScrollingChildHelper.dispatchNestedScroll(
        dxConsumed,
        dyConsumed,
        dxUnconsumed,
        dyUnconsumed,
        offsetInWindow
    )

    override fun hasNestedScrollingParent() = nestedScrollingChildHelper.hasNestedScrollingParent()

    override fun isNestedScrollingEnabled() = nestedScrollingChildHelper.isNestedScrollingEnabled()

    init {
        setNestedScrollingEnabled(true)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var result = false
        val trackedY = event.y.toInt()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = trackedY
                // Each gesture starts with no accumulated parent shift.
                nestedOffsetY = 0
                startNestedScroll(SCROLL_AXIS_VERTICAL)
                result = super.onTouchEvent(event)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP -> {
                stopNestedScroll()
                // Applies the accumulated parent shifts so the ending event matches the
                // coordinates the WebView saw during the adjusted moves.
                event.offsetLocation(0f, nestedOffsetY.toFloat())
                result = super.onTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // Works on a copy so the offsets don't change the caller's event; the copy is
                // recycled once the WebView has handled it.
                val event = MotionEvent.obtain(event)
                // A positive dy means the finger moved up; lastY 500 and trackedY 470 give dy 30.
                var dy = lastY - trackedY
                if (dispatchNestedPreScroll(0, dy, consumedDelta, windowOffset)) {
                    // The parent takes its share first; if it consumes 20 of 30, the page gets 10.
                    dy -= consumedDelta[1]
                    event.offsetLocation(0f, windowOffset[1].toFloat())
                    nestedOffsetY += windowOffset[1]
                }
                // Measures the next move in the frame the parent has shifted the view into.
                lastY = trackedY - windowOffset[1]
                val oldY = scrollY
                // Estimates how much the page itself will scroll, with 0 as the top limit.
                // Example: scrollY 4 and dy -10 give newScrollY 0, so 4 is consumed and -6 is
                // offered to the parent.
                val newScrollY = max(0, oldY + dy)
                val dyConsumed = newScrollY - oldY
                val dyUnconsumed = dy - dyConsumed
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, windowOffset)) {
                    lastY -= windowOffset[1]
                    event.offsetLocation(0f, windowOffset[1].toFloat())
                    nestedOffsetY += windowOffset[1]
                }
                result = super.onTouchEvent(event)
                event.recycle()
            }
        }
        return result
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        nestedScrollingChildHelper.isNestedScrollingEnabled = enabled
    }

    override fun startNestedScroll(axes: Int) = nestedScrollingChildHelper.startNestedScroll(axes)

    override fun stopNestedScroll() = nestedScrollingChildHelper.stopNestedScroll()

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.webViewStyle)
}
