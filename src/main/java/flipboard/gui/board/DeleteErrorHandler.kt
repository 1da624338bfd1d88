/*
 * Handles a failed favorite removal during board deletion by logging the delete usage event with
 * result 0 and showing the delete error.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class DeleteErrorHandler(
    private val section: Section,
    private val navMethod: UsageEvent.MethodEventData,
    private val navFrom: String,
    private val activity: FlipboardActivity
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        logBoardEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
        showDeleteBoardError(activity)
    }
}
