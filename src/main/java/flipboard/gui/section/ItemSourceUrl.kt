package flipboard.gui.section

import app.feed.video.ItemSource

/**
 * The address of the source page of the item: the article's own source URL when the item is a
 * web item, else the address it points at.
 */
val <T> ItemSource<T>.sourceUrl: String?
    get() = (this as? app.feed.video.FeedItem<*>)?.sourceUrl ?: url
