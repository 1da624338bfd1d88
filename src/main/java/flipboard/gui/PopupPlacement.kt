/*
 * Helpers shared by the tooltip popups: one bubble colour and rounded background, a window setup,
 * and placement next to an anchor. showBesideAnchor measures the content first and then works out
 * the window position from the anchor's location, so the content must be built before it is
 * called.
 */
package flipboard.gui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

/** The fill of the tooltip bubbles (Tooltip, TooltipPopup, ReaderTooltipPopup, FlipboardPopup). */
internal val TOOLTIP_BUBBLE_COLOR = Color.argb(0xEE, 0x21, 0x21, 0x21)

/** The rounded background of a tooltip bubble, for a screen of the given [density]. */
internal fun tooltipBubbleBackground(density: Float): GradientDrawable = GradientDrawable().apply {
    setColor(TOOLTIP_BUBBLE_COLOR)
    // The corners are 6 dp, which is 12 px at density 2.
    cornerRadius = 6 * density
}

/**
 * Makes this popup a wrap-content window around [content] over [backgroundColor] (a background
 * is needed for outside touches to reach the window) that does not take the focus.
 */
internal fun PopupWindow.setUpBubbleWindow(content: View, backgroundColor: Int) {
    contentView = content
    width = ViewGroup.LayoutParams.WRAP_CONTENT
    height = ViewGroup.LayoutParams.WRAP_CONTENT
    setBackgroundDrawable(ColorDrawable(backgroundColor))
    // A popup without focus leaves key input and focus with the window beneath it.
    isFocusable = false
}

/**
 * Measures [content] (at most as wide as the screen) and returns [anchor]'s location in its
 * window, for placing a popup that holds [content] next to [anchor].
 */
internal fun measureBesideAnchor(content: View, anchor: View): IntArray {
    // AT_MOST the screen width lets long text wrap, and the unbounded height lets the wrapped text
    // be measured at its full height.
    content.measure(
        View.MeasureSpec.makeMeasureSpec(content.resources.displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    val location = IntArray(2)
    anchor.getLocationInWindow(location)
    return location
}

/**
 * Shows this popup, holding [content], [spacing] pixels from [anchor]: centred below it when
 * [vertical], otherwise centred at its end. Positions are kept on the screen's top left edges.
 */
internal fun PopupWindow.showBesideAnchor(anchor: View, content: View, vertical: Boolean, spacing: Int) {
    val location = measureBesideAnchor(content, anchor)
    val x: Int
    val y: Int
    if (vertical) {
        // Example: an anchor at (100, 200), 40 px square, content 120 px wide and a spacing of 8
        // give x = 100 + (40 - 120) / 2 = 60 and y = 200 + 40 + 8 = 248.
        x = location[0] + (anchor.width - content.measuredWidth) / 2
        y = location[1] + anchor.height + spacing
    } else {
        x = location[0] + anchor.width + spacing
        y = location[1] + (anchor.height - content.measuredHeight) / 2
    }
    showAtLocation(anchor, Gravity.NO_GRAVITY, x.coerceAtLeast(0), y.coerceAtLeast(0))
}
