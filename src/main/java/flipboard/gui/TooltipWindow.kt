package flipboard.gui

import android.content.Context
import android.view.View
import androidx.annotation.StringRes

/**
 * A hint bubble next to [view] showing the string [onDismissTitleRes]; tapping the bubble closes it.
 * With VERTICAL orientation it sits below the view, with HORIZONTAL at its end. [showArrow] asks
 * for a pointer towards the view; the bubble is drawn without one, its placement next to the view
 * shows what it belongs to.
 */
class TooltipWindow(
    context: Context,
    view: View,
    orientation: Orientation,
    @StringRes onDismissTitleRes: Int,
    val showArrow: Boolean = true,
) {
    enum class Orientation { VERTICAL, HORIZONTAL }

    private val popup = FlipboardPopup(
        context,
        view,
        if (orientation == Orientation.VERTICAL) FlipboardPopup.Orientation.VERTICAL else FlipboardPopup.Orientation.HORIZONTAL,
        false,
        onDismissTitleRes,
    )

    /** When true, a touch outside the bubble closes it too. */
    fun setDismissOnTouch(dismissOnTouch: Boolean) {
        popup.setOutsideTouchable(dismissOnTouch)
    }

    fun show() {
        popup.show()
    }

    fun dismiss() {
        popup.dismiss()
    }
}
