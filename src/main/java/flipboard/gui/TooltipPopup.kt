package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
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
        tooltipView.background = GradientDrawable().apply {
            setColor(BUBBLE_COLOR)
            cornerRadius = 6 * density
        }
        tooltipView.messageView.setTextColor(Color.WHITE)
        tooltipView.buttonView.setTextColor(Color.WHITE)
        tooltipView.buttonView.setPadding(padding, padding / 2, 0, 0)
        val click = {
            dismiss()
            onClick()
        }
        tooltipView.bind(message, buttonText, click)
        tooltipView.setOnClickListener { click() }
        contentView = tooltipView
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // A background is needed for outside touches to reach the window.
        setBackgroundDrawable(ColorDrawable(backgroundColor))
        isFocusable = false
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
        val spacing = (4 * density).toInt()
        tooltipView.measure(
            View.MeasureSpec.makeMeasureSpec(context.resources.displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val location = IntArray(2)
        anchor.getLocationInWindow(location)
        val x: Int
        val y: Int
        when (orientation) {
            TooltipView.Orientation.VERTICAL -> {
                x = location[0] + (anchor.width - tooltipView.measuredWidth) / 2
                y = location[1] + anchor.height + spacing
            }
            TooltipView.Orientation.HORIZONTAL -> {
                x = location[0] + anchor.width + spacing
                y = location[1] + (anchor.height - tooltipView.measuredHeight) / 2
            }
        }
        showAtLocation(anchor, Gravity.NO_GRAVITY, x.coerceAtLeast(0), y.coerceAtLeast(0))
        if (fadeOutEnabled) {
            handler.postDelayed(fadeOut, FADE_OUT_DELAY_MS)
        }
    }

    private companion object {
        const val FADE_OUT_DELAY_MS = 5000L
        val BUBBLE_COLOR = Color.argb(0xEE, 0x21, 0x21, 0x21)
    }
}
