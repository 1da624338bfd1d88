/*
 * Converts between a valid item and the Gson JSON of its raw feed item. Reading runs the item's
 * validation again, so a stored row can stop producing a valid item.
 */
package app.feed.holder

import androidx.room.TypeConverter
import app.feed.video.ValidItem
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import json.JsonUtil

/**
 * Stores a [ValidItem] in the view history table as the JSON of the raw feed item it was built
 * from, and rebuilds the valid item from that JSON when a row is read.
 */
class ValidItemJsonConverter {

    @TypeConverter
    fun toJson(validItem: ValidItem<FeedItem>): String = JsonUtil.toJson(validItem.legacyItem)

    /** Throws when the text is not a feed item that still converts to a valid item. */
    @TypeConverter
    fun fromJson(json: String?): ValidItem<FeedItem> {
        requireNotNull(json) { "No stored item" }
        val feedItem = JsonUtil.getGson().fromJson(json, FeedItem::class.java)
            ?: throw IllegalArgumentException("Stored item is not a feed item")
        // A null from toValidItem means the item fails validation, and the row is rejected.
        return feedItem.toValidItem(false)
            ?: throw IllegalArgumentException("Stored item ${feedItem.id} is no longer a valid item")
    }
}
