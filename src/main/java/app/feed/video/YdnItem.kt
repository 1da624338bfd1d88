/*
 * Feed item for a syndicated story, with an optional title, publisher name and image; its type is
 * "ydn".
 */
package app.feed.video

import com.flipboard.data.models.ValidImage

/**
 * A syndicated news story served by a partner feed, shown like an article.
 */
class YdnItem<T>(
    core: CoreActionConfig<T>,
    sourceUrl: String,
    val title: String?,
    val publisherName: String?,
    val image: ValidImage?,
) : FeedItem<T>(TYPE, core, sourceUrl) {
    companion object {
        const val TYPE = "ydn"
    }
}
