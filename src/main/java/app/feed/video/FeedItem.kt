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
}
