package app.feed.video

import com.flipboard.data.models.ValidImage

/**
 * An article from a publisher: its title, excerpt, lead image and author.
 */
class ArticleItem<T>(
    core: CoreActionConfig<T>,
    sourceUrl: String,
    val title: String?,
    val excerpt: String?,
    val author: Author?,
    val image: ValidImage?,
) : FeedItem<T>(TYPE, core, sourceUrl) {
    companion object {
        const val TYPE = "post"
    }
}
