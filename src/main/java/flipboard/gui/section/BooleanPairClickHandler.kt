/*
 * On any row click, calls the callback with first false and second true, ignoring the row.
 */
package flipboard.gui.section

import app.ads2.ActionListItemHolder

internal class BooleanPairClickHandler(private val callback: (first: Boolean, second: Boolean) -> Unit) : (ActionListItemHolder) -> Unit {
    override fun invoke(it: ActionListItemHolder) {
        callback(false, true)
    }
}
