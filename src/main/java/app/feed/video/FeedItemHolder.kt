package app.feed.video

/** A feed item that passed validation, under the name the item rows use: a [ValidItem]. */
typealias FeedItemHolder<T> = ValidItem<T>
