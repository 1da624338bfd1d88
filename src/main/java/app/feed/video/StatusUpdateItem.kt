/*
 * Status post feed item with an optional title, text, author and image. It also counts as a post
 * and as a commentable item; its type is "status".
 */
package app.feed.video

import com.flipboard.data.models.ValidImage

/**
 * A status post written by a user, with the text they posted and an optional image.
 */
class StatusUpdateItem<T>(
    core: CoreActionConfig<T>,
    sourceUrl: String,
    override val title: String?,
    val text: String?,
    val author: Author?,
    val image: ValidImage?,
) : FeedItem<T>(TYPE, core, sourceUrl), feed.ValidPost, items.CommentableItem {
    companion object {
        const val TYPE = "status"
    }
}
