package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionDialogBuilder
import flipboard.toolbox.usage.UsageEvent
import res.R
import util.StringFormatter

/**
 * Shows an alert that the favorites list is full, with an action that opens the favorites reorder sheet.
 */
fun showFavoritesFullAlert(
    activity: FlipboardActivity,

    /** Inserted into the alert message. */
    boardNames: String?,

    /** Passed on to the favorites reorder sheet. */
    alertDismissListener: (() -> Unit)?
) {
    val title = activity.getString(R.string.favorites_full_alert_title)
    // The board names are inserted into the alert message.
    val message = StringFormatter.format(activity.getString(R.string.favorites_full_alert_message), boardNames)

    val builder = ActionDialogBuilder.Factory.create(activity, title, message)
    builder.setPrimaryAction(R.string.favorites_full_alert_action) {
        // The reorder sheet is created only when the primary action is tapped, and it receives the
        // dismiss listener.
        FavoritesReorderSheet(
            activity,
            UsageEvent.MethodEventData.favorites_full,
            alertDismissListener
        ).show()
    }
    // The secondary action has no handler of its own.
    builder.setSecondaryAction(R.string.cancel)
    builder.show()
}
