/*
 * Turns a list of feed items into an insertion-ordered map keyed by id for the item caches.
 */
package flipboard.service

import flipboard.model.FeedItem

/** Builds the by-id maps the item caches store feed items in. */
object FeedItemStore {
    /**
     * [items] by id; items without an id are left out. With [includeGroupItems] the items inside a
     * group are mapped too. The items of a private feed ([isPrivate]) are never stored, so the map
     * is empty for them.
     */
    @JvmStatic
    fun mapById(items: List<FeedItem>, includeGroupItems: Boolean, isPrivate: Boolean): Map<String, FeedItem> {
        if (isPrivate) return emptyMap()
        val map = LinkedHashMap<String, FeedItem>()
        for (item in items) {
            item.id?.let { map[it] = item }
            if (includeGroupItems) {
                // Children go in after their parent. A later item with the same id replaces the
                // earlier value but keeps its first position: item A (id 1), then group G (id 2)
                // with child C (id 1), gives {1: C, 2: G}.
                item.items?.forEach { child -> child.id?.let { map[it] = child } }
            }
        }
        return map
    }
}
