/*
 * On a tapped action row, opens the feedback dialog for the item in its section and forwards the
 * origin and usage filter. The tapped holder itself is not used.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ActionListItemHolder

private class ItemReportCallback(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val origin: String,
        private val ff: UsageEvent.Filter,
) : (ActionListItemHolder) -> Unit {

    override fun invoke(p1: ActionListItemHolder) = reportItem(p1)

    fun reportItem(holder: ActionListItemHolder) = FeedItemActions.showFeedbackDialogStatic(activity, item, section, origin, ff)
}
