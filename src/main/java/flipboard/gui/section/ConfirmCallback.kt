/*
 * Adapts a tap on an action list row into the two-flag callback, always passing true and false and
 * ignoring the tapped holder.
 */
package flipboard.gui.section

import app.ads2.ActionListItemHolder

private class ConfirmCallback(
        private val callback: (Boolean, Boolean) -> Unit,
) : (ActionListItemHolder) -> Unit {

    override fun invoke(p1: ActionListItemHolder) = runOnConfirm(p1)

    fun runOnConfirm(holder: ActionListItemHolder) = callback(true, false)
}
