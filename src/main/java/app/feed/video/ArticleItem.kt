/*
 * Article valid item: a feed item with an optional title, excerpt, author and single lead image.
 * It is exposed through the article, author and post interfaces.
 */
package app.feed.video

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink

/**
 * An article from a publisher: its title, excerpt, lead image and author.
 */
class ArticleItem<T>(
    core: CoreActionConfig<T>,
    sourceUrl: String,
    override val title: String?,
    val excerpt: String?,
    val author: Author?,
    val image: ValidImage?,
) : FeedItem<T>(TYPE, core, sourceUrl), ValidArticle<T>, AuthorInterface, feed.ValidPost, items.CustomTabItem, items.TrackableItem {
    /** The link to the author's section; null without an author. */
    override val link: ValidSectionLink?
        get() = author?.sectionLink

    /**
     * The same link as link, under the name AuthorInterface uses.
     */
    override val authorLink: ValidSectionLink?
        get() = link

    /** The lead image, as the list of images shown with the article. */
    override val images: List<ValidImage>
        get() = listOfNotNull(image)

    companion object {
        // Passed to ValidItem as this item's type.
        const val TYPE = "post"
    }
}
