package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.PopupWindow

/**
 * A tooltip bubble next to [anchor] that shows [message] and, when [buttonText] is not empty, a
 * button. With VERTICAL [orientation] it sits below the anchor, with HORIZONTAL at its end.
 * [backgroundColor] fills the window behind the bubble. Tapping the bubble or its button closes
 * the tooltip and runs [onClick]. With [fadeOutEnabled] the tooltip fades away by itself a few
 * seconds after it is shown.
 */
class TooltipPopup(
    private val context: Context,
    private val anchor: View,
    private val orientation: TooltipView.Orientation,
    backgroundColor: Int,
    message: CharSequence,
    buttonText: CharSequence?,
    private val fadeOutEnabled: Boolean,
    onClick: () -> Unit,
) : PopupWindow(context) {

    private val density = context.resources.displayMetrics.density
    private val handler = Handler(Looper.getMainLooper())
    private val fadeOut = Runnable { if (isShowing) dismiss() }
    private val tooltipView = TooltipView(context)

    init {
        val padding = (12 * density).toInt()
        tooltipView.tooltipOrientation = orientation
        tooltipView.setPadding(padding, padding, padding, padding)
        tooltipView.background = tooltipBubbleBackground(density)
        tooltipView.messageView.setTextColor(Color.WHITE)
        tooltipView.buttonView.setTextColor(Color.WHITE)
        tooltipView.buttonView.setPadding(padding, padding / 2, 0, 0)
        val click = {
            dismiss()
            onClick()
        }
        tooltipView.bind(message, buttonText, click)
        tooltipView.setOnClickListener { click() }
        setUpBubbleWindow(tooltipView, backgroundColor)
        if (fadeOutEnabled) {
            animationStyle = android.R.style.Animation_Toast
        }
        setOnDismissListener { handler.removeCallbacks(fadeOut) }
    }

    /** Whether a touch outside the tooltip closes it. */
    fun setDismissible(dismissible: Boolean) {
        isOutsideTouchable = dismissible
    }

    /** Shows the tooltip next to the anchor; does nothing when the anchor is not in a window. */
    fun show() {
        if (anchor.windowToken == null || isShowing) return
        showBesideAnchor(anchor, tooltipView, orientation == TooltipView.Orientation.VERTICAL, (4 * density).toInt())
        if (fadeOutEnabled) {
            handler.postDelayed(fadeOut, FADE_OUT_DELAY_MS)
        }
    }

    private companion object {
        const val FADE_OUT_DELAY_MS = 5000L
    }
}
