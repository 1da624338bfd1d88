/*
 * Base of valid items that open a web page. It serves the raw item and sourceUrl as the ItemSource
 * pair, and derives the domain from the URL.
 */
package app.feed.video

/**
 * A valid item that points at a web page, [sourceUrl].
 */
abstract class FeedItem<T>(
    type: String,
    core: CoreActionConfig<T>,
    val sourceUrl: String
) : ValidItem<T>(type, core), ItemSource<T> {
    override val item: T
        get() = legacyItem
    override val url: String
        get() = sourceUrl

    /** Identifies the item in lazy lists (the id of the item it was built from). */
    val key: String
        get() = itemId

    /** The host of [sourceUrl] without a leading "www.", e.g. "example.com". */
    override val domainName: String?
        get() = try {
            java.net.URI(sourceUrl).host?.removePrefix("www.")
        } catch (e: java.net.URISyntaxException) {
            null
        }
}
