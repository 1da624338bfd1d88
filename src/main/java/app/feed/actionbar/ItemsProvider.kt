/*
 * Contract for entries that expose the valid feed items they hold.
 */
package app.feed.actionbar

import app.feed.video.ValidItem
import flipboard.model.FeedItem

interface ItemsProvider {
    val items: List<ValidItem<FeedItem>>
}
