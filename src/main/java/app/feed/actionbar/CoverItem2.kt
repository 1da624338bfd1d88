package app.feed.actionbar

import app.feed.video.ArticleItem
import app.feed.video.BaseVideo
import app.feed.video.ComingUpItem
import app.feed.video.ReplicaLinkItem
import app.feed.video.StatusUpdateItem
import app.feed.video.TableOfContentsItem
import app.feed.video.ValidItem
import app.feed.video.YdnItem
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem

/**
 * One item of a cover carousel ([CarouselItem]): the wrapped feed item with the title and image
 * the carousel shows for it.
 */
class CoverItem2(val itemWrapper: ValidItem<FeedItem>) {

    /** The item's lead image, or null for kinds without one. */
    val image: ValidImage?
        get() = when (itemWrapper) {
            is ArticleItem -> itemWrapper.image
            is YdnItem -> itemWrapper.image
            is BaseVideo -> itemWrapper.image
            is ReplicaLinkItem -> itemWrapper.image
            is StatusUpdateItem -> itemWrapper.image
            is TableOfContentsItem -> itemWrapper.image
            is ComingUpItem -> itemWrapper.image
            else -> null
        }

    /** The item's headline (a status post shows its text). */
    val title: String?
        get() = when (itemWrapper) {
            is ArticleItem -> itemWrapper.title
            is YdnItem -> itemWrapper.title
            is BaseVideo -> itemWrapper.title
            is ReplicaLinkItem -> itemWrapper.title
            is StatusUpdateItem -> itemWrapper.title ?: itemWrapper.text
            is TableOfContentsItem -> itemWrapper.title
            is ComingUpItem -> itemWrapper.title
            else -> null
        }

    /** Whether the item plays as a video. */
    val isVideo: Boolean
        get() = itemWrapper is BaseVideo
}
