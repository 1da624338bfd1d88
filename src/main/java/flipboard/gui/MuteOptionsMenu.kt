/*
 * Wraps one TooltipWindow, built from the constructor's arguments, and forwards show, dismiss and
 * the outside-touch setting to it. Its own Orientation maps one-to-one onto the TooltipWindow one,
 * so callers don't need that type.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import androidx.annotation.StringRes

/**
 * The help bubble of the mute and block lists: it points at [anchor] (the overflow-menu icon) and
 * explains with [messageResId] how to mute or block from an item's menu. Tapping it closes it.
 */
class MuteOptionsMenu(
    context: Context,
    anchor: View,
    orientation: Orientation,
    @StringRes messageResId: Int,
    showArrow: Boolean = true,
) {
    enum class Orientation { VERTICAL, HORIZONTAL }

    private val tooltip = TooltipWindow(
        context,
        anchor,
        if (orientation == Orientation.VERTICAL) TooltipWindow.Orientation.VERTICAL else TooltipWindow.Orientation.HORIZONTAL,
        messageResId,
        showArrow,
    )

    /** When true, a touch outside the bubble closes it too. */
    fun setDismissOnTouchOutside(dismiss: Boolean) {
        tooltip.setDismissOnTouch(dismiss)
    }

    fun show() {
        tooltip.show()
    }

    fun dismiss() {
        tooltip.dismiss()
    }
}
