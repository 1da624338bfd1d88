/*
 * Shows a generic action-failed error toast for any throwable, ignoring the throwable's details.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.ToastHelper
import resources.R.string as StringRes

internal class ErrorToastAction(private val activity: FlipboardActivity) : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        ToastHelper(activity).showError(activity.getString(StringRes.action_failed_message))
    }
}
