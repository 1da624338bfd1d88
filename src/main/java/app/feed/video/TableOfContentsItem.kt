package app.feed.video

import com.flipboard.data.models.ValidImage

/**
 * The table of contents of a magazine issue, opening the page.
 */
class TableOfContentsItem<T>(
    core: CoreActionConfig<T>,
    sourceUrl: String,
    val title: String?,
    val image: ValidImage?,
) : FeedItem<T>(TYPE, core, sourceUrl) {
    companion object {
        const val TYPE = "toc"
    }
}
