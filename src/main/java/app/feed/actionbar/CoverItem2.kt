/*
 * Gives uniform title, image, link, publisher and duration getters over the different item wrapper
 * kinds by matching the wrapper's type on each read. Nothing is cached: every getter works its
 * value out again from itemWrapper, so it always reflects the wrapped item. Kinds that are not
 * listed get null, and the publisher falls back to the link's title.
 */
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
import com.flipboard.data.models.ValidSectionLink
import app.feed.video.AuthorInterface
import java.util.Locale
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

    /** The section of the item's author or publisher, opened from the avatar; null when unknown. */
    val link: ValidSectionLink?
        get() = when (itemWrapper) {
            is ArticleItem -> itemWrapper.link
            is BaseVideo -> itemWrapper.link
            is AuthorInterface -> itemWrapper.authorLink
            else -> null
        }

    /** The author or publisher named under the title; null when unknown. */
    val publisher: String?
        get() = when (itemWrapper) {
            is ArticleItem -> itemWrapper.author?.name
            is BaseVideo -> itemWrapper.authorName
            else -> null
        } ?: link?.title

    /** A video's running time as "m:ss" (or "h:mm:ss"); null for other items and unknown times. */
    val playbackDuration: String?
        get() {
            // A positive BaseVideo duration is used first; otherwise the raw item's duration
            // counts only when the item is a video and is positive. Anything else returns null.
            val seconds = (itemWrapper as? BaseVideo)?.duration?.takeIf { it > 0 }
                ?: itemWrapper.item.duration.toLong().takeIf { isVideo && it > 0 }
                ?: return null
            // For example 3725 seconds gives 1 hour, 2 minutes and 5 seconds, which shows as
            // "1:02:05"; 125 seconds gives "2:05".
            val hours = seconds / 3600
            val minutes = seconds % 3600 / 60
            val secs = seconds % 60
            return if (hours > 0) {
                // Locale.US keeps the digits and separators the same whatever the device language
                // is.
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
            } else {
                String.format(Locale.US, "%d:%02d", minutes, secs)
            }
        }

    /** Whether the item is behind its publisher's paywall. */
    val isPremium: Boolean
        get() = itemWrapper.isPremium

    /** Whether the premium item is only shown as a preview to this user (its content is locked). */
    val isLocked: Boolean
        get() = isPremium && itemWrapper.item.locked

    /** The image shown in the avatar slot of a locked item: the item's own lead image. */
    val lockedImage: ValidImage?
        get() = image
}
