/*
 * Builds its content once, in the constructor: a LinearLayout holding the optional ArrowView and
 * the text bubble along the chosen orientation, set up with the shared bubble helpers over a
 * transparent window. show places the popup with showBesideAnchor and, when isAutoDismiss is set,
 * posts the auto-dismiss on the main thread. Any dismissal removes that post.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.StringRes

/**
 * A tooltip bubble pointing at [anchorView] and showing the string [textRes]. With VERTICAL
 * orientation it sits below the anchor, with HORIZONTAL at the anchor's end; [showArrow] adds a
 * pointer from the bubble to the anchor. Tapping the bubble calls [onClick] with the popup.
 * With [isAutoDismiss] set, the bubble closes by itself [AUTO_DISMISS_DELAY_MS] after it is shown.
 */
class ReaderTooltipPopup(
    private val context: Context,
    private val anchorView: View,
    private val orientation: Orientation,
    @StringRes textRes: Int,
    private val showArrow: Boolean = false,
    onClick: (PopupWindow) -> Unit,
) : PopupWindow(context) {

    enum class Orientation { VERTICAL, HORIZONTAL }

    /** When true, the bubble closes by itself a few seconds after it is shown. */
    var isAutoDismiss: Boolean = false

    private val density = context.resources.displayMetrics.density
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The isShowing check makes a post that fires after the popup has already closed do nothing.
     */
    private val autoDismiss = Runnable { if (isShowing) dismiss() }
    /**
     * 8 dp; the arrow's base is twice this, so a VERTICAL arrow is 32 by 16 px at density 2.
     */
    private val arrowSize = (8 * density).toInt()
    private val arrow = ArrowView(context)

    init {
        val padding = (12 * density).toInt()
        val bubble = TextView(context).apply {
            setText(textRes)
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(padding, padding, padding, padding)
            background = tooltipBubbleBackground(density)
        }
        val content = LinearLayout(context).apply {
            this.orientation = if (this@ReaderTooltipPopup.orientation == Orientation.VERTICAL) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            if (showArrow) {
                // Because it is added before the bubble, the arrow sits on top in VERTICAL and at
                // the start in HORIZONTAL, which is the side facing the anchor.
                addView(arrow, LinearLayout.LayoutParams(if (this@ReaderTooltipPopup.orientation == Orientation.VERTICAL) arrowSize * 2 else arrowSize,
                    if (this@ReaderTooltipPopup.orientation == Orientation.VERTICAL) arrowSize else arrowSize * 2).apply {
                    gravity = Gravity.CENTER
                })
            }
            addView(bubble)
            // Taps on the arrow reach this listener, while taps on the bubble reach the bubble's
            // own listener below.
            setOnClickListener { onClick(this@ReaderTooltipPopup) }
        }
        // Inside this lambda, this is still the popup, so both listeners pass the same
        // PopupWindow.
        bubble.setOnClickListener { onClick(this) }
        setUpBubbleWindow(content, Color.TRANSPARENT)
        // Removing the pending post here means a popup closed early and then shown again is not
        // closed by the old timer.
        setOnDismissListener { handler.removeCallbacks(autoDismiss) }
    }

    /** Shows the bubble next to the anchor; does nothing when the anchor is not in a window. */
    fun show() {
        // Skipping a popup that is already showing also avoids posting a second dismiss timer.
        if (anchorView.windowToken == null || isShowing) return
        showBesideAnchor(anchorView, contentView, orientation == Orientation.VERTICAL, (4 * density).toInt())
        if (isAutoDismiss) {
            handler.postDelayed(autoDismiss, AUTO_DISMISS_DELAY_MS)
        }
    }

    /** The pointer: a triangle towards the anchor (up for VERTICAL, towards the start for HORIZONTAL). */
    private inner class ArrowView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = TOOLTIP_BUBBLE_COLOR }
        private val path = Path()

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            path.reset()
            if (orientation == Orientation.VERTICAL) {
                // The base runs along the bottom and the tip sits at the top centre, pointing at
                // the anchor above.
                path.moveTo(0f, h)
                path.lineTo(w / 2, 0f)
                path.lineTo(w, h)
            } else {
                // The tip is at the left middle, and the base runs along the right edge against
                // the bubble.
                path.moveTo(w, 0f)
                path.lineTo(0f, h / 2)
                path.lineTo(w, h)
            }
            path.close()
            canvas.drawPath(path, paint)
        }
    }

    companion object {
        const val AUTO_DISMISS_DELAY_MS = 5000L
    }
}
