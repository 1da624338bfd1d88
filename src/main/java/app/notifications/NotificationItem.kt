/*
 * Pairs a notification FeedItem with the kind of row it renders as in the notifications list. The
 * factory methods give a FeedItem only to ITEM rows.
 */
package app.notifications

import flipboard.model.FeedItem

class NotificationItem(val type: ItemViewType, val notificationItem: FeedItem? = null) {
    /** The notification shown on an ITEM row; null on the other rows. */
    val feedItem: FeedItem?
        get() = notificationItem

    enum class ItemViewType {
        ITEM,
        HEADER,
        LOAD_MORE,
        NETWORK_ERROR,
        TYPE_COUNT
    }

    companion object {
        /**
         * Only ITEM rows built here carry a FeedItem.
         */
        fun forItem(feedItem: FeedItem): NotificationItem {
            return NotificationItem(ItemViewType.ITEM, feedItem)
        }

        fun loadMore(): NotificationItem {
            return NotificationItem(ItemViewType.LOAD_MORE)
        }

        fun networkError(): NotificationItem {
            return NotificationItem(ItemViewType.NETWORK_ERROR)
        }
    }
}
