package app.feed.video

/**
 * What every valid item shares: the id of the item and the raw item it was built from.
 */
class CoreActionConfig<T>(
    val itemId: String,
    val legacyItem: T
)
