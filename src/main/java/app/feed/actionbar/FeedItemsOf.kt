/*
 * Flattens rows into the feed items they show. Carousel items come in their own order at the
 * carousel's place, so the result lines up with the feed's reading order.
 */
package app.feed.actionbar

import flipboard.model.FeedItem

/**
 * The feed items that [rows] show, in order: the item of each feed item row and the items inside
 * rows that hold several (carousels). Headers, dividers and ads have none.
 */
fun feedItemsOf(rows: List<FeedListItem>): List<FeedItem> {
    val items = ArrayList<FeedItem>()
    // Rows of any other kind add nothing.
    for (row in rows) {
        when (row) {
            is FeedItemViewModel -> items.add(row.item.legacyItem)
            is ItemsProvider -> row.items.forEach { items.add(it.legacyItem) }
        }
    }
    return items
}
