/*
 * Base of every valid item. It keeps its type and a CoreActionConfig, and every id and raw-item
 * accessor reads that config. So itemId and id, legacyItem and item, and type and itemType are
 * aliases, unless item is overridden. isPremium is false whenever the raw item is not the model
 * FeedItem type.
 */
package app.feed.video

/**
 * A feed item that passed validation and carries the fields its [type] needs.
 */
abstract class ValidItem<T>(
    val type: String,
    private val core: CoreActionConfig<T>
) {
    val itemId: String
        get() = core.itemId

    /** The kind of item ([type]), under the name the view history stores it by. */
    val itemType: String
        get() = type

    /** The raw item this one was built from. */
    val legacyItem: T
        get() = core.legacyItem

    /** The raw item, under the name some callers use. */
    open val item: T
        get() = core.legacyItem

    /** The id of the item, under the name some callers use. */
    val id: String
        get() = itemId

    /** Whether the item is behind its publisher's paywall (the server's "premium" flag). */
    open val isPremium: Boolean
        get() = (legacyItem as? flipboard.model.FeedItem)?.premium == true

    /** The web domain the item comes from; null for items without a web page. */
    open val domainName: String?
        get() = null
}
