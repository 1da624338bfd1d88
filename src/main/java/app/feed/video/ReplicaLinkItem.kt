/*
 * Feed item linking to a replica page, with an optional title, publication name and image; its
 * type is "replica".
 */
package app.feed.video

import com.flipboard.data.models.ValidImage

/**
 * A link to a page of a magazine's print replica edition.
 */
class ReplicaLinkItem<T>(
    core: CoreActionConfig<T>,
    sourceUrl: String,
    val title: String?,
    val publicationName: String?,
    val image: ValidImage?,
) : FeedItem<T>(TYPE, core, sourceUrl) {
    companion object {
        const val TYPE = "replica"
    }
}
