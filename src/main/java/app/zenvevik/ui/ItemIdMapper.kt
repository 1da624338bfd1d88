package app.zenvevik.ui

import app.feed.video.FeedItem

// Supplies the key of a feed item in the lazy list.
private object ItemIdMapper : (FeedItem<*>) -> Any {
    /**
     * Lazy list keys must be unique; Compose throws on a duplicate key.
     */
    override fun invoke(it: FeedItem<*>) = it.key
}
