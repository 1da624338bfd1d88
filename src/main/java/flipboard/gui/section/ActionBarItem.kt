/*
 * Describes one item action button: its action type, accessibility label, icon, whether it toggles
 * to a selected icon and how its count shows.
 */
package flipboard.gui.section

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

class ActionBarItem(
        val type: CoreActionType,
        @param:StringRes val contentDescriptionResId: Int,
        @param:DrawableRes val iconResId: Int,
        val isSelectable: Boolean = false,
        @DrawableRes val selectedIconResId: Int = iconResId,
        val tintSelectedIcon: Boolean = true,
        val countDisplay: CountDisplay = CountDisplay.INVISIBLE_IF_ZERO,
        val isCountTappable: Boolean = false) {
    enum class CountDisplay {
        ALWAYS_GONE,
        INVISIBLE_IF_ZERO
    }
}
