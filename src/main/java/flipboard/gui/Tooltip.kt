package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.view.View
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
        bubble.background = tooltipBubbleBackground(density)
        if (showShadow) {
            elevation = 4 * density
        }
        if (closeOnClick) {
            bubble.setOnClickListener { dismiss() }
        }
        setUpBubbleWindow(bubble, color)
        setOnDismissListener { closeDelegate?.invoke() }
    }

    /** Whether a touch outside the tooltip closes it. */
    fun setDismissible(dismissible: Boolean) {
        isOutsideTouchable = dismissible
    }

    /** Shows the tooltip next to the anchor; does nothing when the anchor is not in a window. */
    fun show() {
        if (anchor.windowToken == null || isShowing) return
        showBesideAnchor(anchor, bubble, orientation == Orientation.VERTICAL, (4 * density).toInt())
    }
}
