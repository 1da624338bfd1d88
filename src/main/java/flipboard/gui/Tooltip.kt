package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.StringRes

/**
 * A tooltip bubble next to [anchor] showing the string [description]. With VERTICAL
 * [orientation] it sits below the anchor, with HORIZONTAL at its end. [color] fills the window
 * behind the bubble; [showShadow] gives the bubble an elevation shadow. With [closeOnClick] a tap
 * on the bubble closes it. [closeDelegate] runs whenever the tooltip closes.
 */
class Tooltip(
    private val context: Context,
    private val anchor: View,
    private val orientation: Orientation = Orientation.VERTICAL,
    closeOnClick: Boolean = true,
    color: Int = Color.TRANSPARENT,
    @StringRes description: Int,
    showShadow: Boolean = false,
    closeDelegate: (() -> Unit)? = null,
) : PopupWindow(context) {

    enum class Orientation { VERTICAL, HORIZONTAL }

    private val density = context.resources.displayMetrics.density
    private val bubble = TextView(context)

    init {
        val padding = (12 * density).toInt()
        bubble.setText(description)
        bubble.setTextColor(Color.WHITE)
        bubble.textSize = 14f
        bubble.setPadding(padding, padding, padding, padding)
        bubble.background = GradientDrawable().apply {
            setColor(BUBBLE_COLOR)
            cornerRadius = 6 * density
        }
        if (showShadow) {
            elevation = 4 * density
        }
        if (closeOnClick) {
            bubble.setOnClickListener { dismiss() }
        }
        contentView = bubble
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // A background is needed for outside touches to reach the window.
        setBackgroundDrawable(ColorDrawable(color))
        isFocusable = false
        setOnDismissListener { closeDelegate?.invoke() }
    }

    /** Whether a touch outside the tooltip closes it. */
    fun setDismissible(dismissible: Boolean) {
        isOutsideTouchable = dismissible
    }

    /** Shows the tooltip next to the anchor; does nothing when the anchor is not in a window. */
    fun show() {
        if (anchor.windowToken == null || isShowing) return
        val spacing = (4 * density).toInt()
        bubble.measure(
            View.MeasureSpec.makeMeasureSpec(context.resources.displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val x: Int
        val y: Int
        when (orientation) {
            Orientation.VERTICAL -> {
                x = location[0] + (anchor.width - bubble.measuredWidth) / 2
                y = location[1] + anchor.height + spacing
            }
            Orientation.HORIZONTAL -> {
                x = location[0] + anchor.width + spacing
                y = location[1] + (anchor.height - bubble.measuredHeight) / 2
            }
        }
        showAtLocation(anchor, Gravity.NO_GRAVITY, x.coerceAtLeast(0), y.coerceAtLeast(0))
    }

    private companion object {
        val BUBBLE_COLOR = Color.argb(0xEE, 0x21, 0x21, 0x21)
    }
}
