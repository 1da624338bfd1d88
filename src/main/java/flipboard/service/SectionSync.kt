/*
 * Both methods pass null as FeedItemCache's first argument, so items stored by addItem are looked
 * up the same way by getItem. The map's keys are ignored, and each item is stored by itself.
 */
package flipboard.service

import flipboard.model.FeedItem

/**
 * Keeps the items of the section feeds the user reads, by id, so the item screens opened from a
 * feed (and the feed when it is shown again) find them without asking the server.
 */
class SectionSync {
    /** Keeps every item of [items] (item id to item). */
    fun addItem(items: Map<String, FeedItem>) {
        for (item in items.values) {
            FeedItemCache.putItemById(null, item)
        }
    }

    /** The kept item with [id], if any. */
    fun getItem(id: String): FeedItem? = FeedItemCache.getItem(null, id)
}
