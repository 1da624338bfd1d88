/*
 * Extension helpers for feed items. One resolves an activity item to the item it refers to,
 * falling back to the item itself. The other finds or creates the user's section matching the
 * item's section data.
 */
package app.ads2

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

object FeedItemHelper {

    fun FeedItem.unwrapActivity(): FeedItem {
        return if (isActivityItem()) {
            refersTo ?: this
        } else {
            this
        }
    }

    fun FeedItem.toSection(): Section? {
        return section?.let { section ->
            FlipboardManager.instance.user.findOrCreateSection(
                    section.remoteid,
                    section.feedType,
                    section.title,
                    section.service,
                    section.image?.originalURL,
                    false)
        }
    }
}
