package validitems

/** A valid item that is a post pointing at a web page: an article or a status update. */
typealias PostItem<T> = app.feed.video.FeedItem<T>
