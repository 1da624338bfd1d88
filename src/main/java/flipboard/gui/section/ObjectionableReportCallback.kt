/*
 * On a tapped action row, opens the report choices for the item with objectionable as both keys.
 * The usage filter is passed by name and the remaining arguments keep their defaults.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ActionListItemHolder

private class ObjectionableReportCallback(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val origin: String,
        private val ff: UsageEvent.Filter,
) : (ActionListItemHolder) -> Unit {

    override fun invoke(p1: ActionListItemHolder) = reportObjectionable(p1)

    fun reportObjectionable(holder: ActionListItemHolder) =
            FeedItemActions.showReportChoicesStatic(activity, item, section, origin, "objectionable", "objectionable", filter = ff)
}
