/*
 * Holds two helpers for board edits that share no state and may be called in either order. One
 * builds and submits a section edit usage event from its arguments. The other shows a failed
 * delete as an error toast.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.ToastHelper
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import res.R

/**
 * Logs an edit of the board [section] of kind [type] ([UsageEvent.EventDataType.delete],
 * [UsageEvent.EventDataType.edit_title_description]...), reached through [navMethod] from
 * [navFrom]; [success] is 1 when it went through, 0 when it failed.
 */
fun logBoardEvent(
    section: Section,
    type: UsageEvent.EventDataType,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String?,
    success: Int
) {
    // Each argument is set under its own key, and a null navFrom is set as it is. The event is
    // submitted once, after the whole chain is built.
    UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.section)
        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
        .set(UsageEvent.CommonEventData.type, type)
        .set(UsageEvent.CommonEventData.method, navMethod)
        .set(UsageEvent.CommonEventData.nav_from, navFrom)
        .set(UsageEvent.CommonEventData.success, success)
        .submit()
}

/** Tells the user that the board could not be deleted. */
fun showDeleteBoardError(activity: FlipboardActivity) {
    ToastHelper.showError(activity, activity.getString(R.string.delete_board_error))
}
