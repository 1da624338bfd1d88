/*
 * Keeps up to 200 feed items in memory, keyed by section id and item id, so one screen can fetch
 * an item that another screen stored; items without an id are never stored.
 */
package flipboard.service

import android.util.LruCache

import flipboard.model.FeedItem

object FeedItemCache {

    private val items: LruCache<String, FeedItem> = LruCache(200)

    private fun buildKey(sectionId: String?, itemId: String): String {
        // With a null section id the key is just the item id; section "s" and item "i" give "s|i".
        return listOfNotNull(sectionId, itemId).joinToString("|")
    }

    @JvmStatic
    fun putItem(section: Section?, item: FeedItem) {
        putItemById(section?.remoteId, item)
    }

    fun getItem(
        sectionId: String?,
        itemId: String
    ): FeedItem? {
        return items[buildKey(sectionId, itemId)]
    }

    fun putItemById(sectionId: String?, item: FeedItem) {
        val id = item.id ?: return
        items.put(buildKey(sectionId, id), item)
    }
}
