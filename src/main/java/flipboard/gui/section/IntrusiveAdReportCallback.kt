/*
 * On a tapped action row, opens the report choices for the item as an intrusive ad report, using
 * the keys intrusiveads and intrusive_ad.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ActionListItemHolder

private class IntrusiveAdReportCallback(
        private val activity: FlipboardActivity,
        private val item: FeedItem,
        private val section: Section,
        private val origin: String,
        private val ff: UsageEvent.Filter,
) : (ActionListItemHolder) -> Unit {

    override fun invoke(p1: ActionListItemHolder) = reportIntrusiveAd(p1)

    /**
     * Unlike the nsfw, objectionable and offensive reports, this call passes false positionally
     * before the filter.
     */
    fun reportIntrusiveAd(holder: ActionListItemHolder) =
            FeedItemActions.showReportChoicesStatic(activity, item, section, origin, "intrusiveads", "intrusive_ad", false, ff)
}
