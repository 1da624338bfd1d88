/*
 * Describes a menu option as a name, an icon and an action.
 */
package flipboard.gui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

internal class OptionItem(
        @param:StringRes val optionNameResId: Int,
        @param:DrawableRes val optionIconResId: Int,
        val optionAction: () -> Unit)
