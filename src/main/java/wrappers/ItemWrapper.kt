package wrappers

/** An item that opens a web page: the raw item and the address it points at. */
typealias ItemWrapper<T> = app.feed.video.ItemSource<T>
