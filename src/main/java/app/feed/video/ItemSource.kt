/*
 * Pairs the raw item with the page URL it opens.
 */
package app.feed.video

/**
 * An item that opens a web page: the raw [item] and the [url] it points at.
 */
interface ItemSource<T> {
    val item: T
    val url: String
}
