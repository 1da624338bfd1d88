/*
 * On a tapped action row, reports the item as paywalled in three steps. It flags the item with the
 * server, logs a show-less event, and posts a REPORT_PAYWALL mute event, which is a reason
 * MuteEventCallback answers with a thanks message.
 */
package flipboard.gui.section

import app.util.ioToMain
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import app.events.DefaultObserver
import app.ads2.ActionListItemHolder

private class PaywallReportCallback(
        private val item: FeedItem,
        private val section: Section,
        private val origin: String,
        private val ff: UsageEvent.Filter,
) : (ActionListItemHolder) -> Unit {

    override fun invoke(p1: ActionListItemHolder) = reportPaywall(p1)

    fun reportPaywall(holder: ActionListItemHolder) {
        val manager = FlipboardManager.instance
        // The item's own report section id is used when set, and otherwise the current section's
        // remote id. The request's result goes only to a default observer.
        manager.networkClient.apiContext.flagItemWithUrl(item.socialActivityId, item.sectionIdToReportWhenFlagged ?: section.remoteId, item.sourceURL, "paywall").ioToMain().subscribe(DefaultObserver())
        FeedItemActions.logShowLess(item, section, true, "paywall", null, origin, ff)
        manager.user.events.post(User.MuteEvent(User.MuteReason.REPORT_PAYWALL, item))
    }
}
