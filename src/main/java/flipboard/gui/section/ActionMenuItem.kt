/*
 * Holds a menu action's label, optional description, icon and the callback run when it is chosen.
 */
package flipboard.gui.section

import androidx.annotation.DrawableRes

class ActionMenuItem(
        val actionName: String,
        val actionDescription: String?,
        @param:DrawableRes val actionIconResId: Int,
        val doAction: () -> Unit) : ListItem(1, null)
