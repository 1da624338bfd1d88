package items

import app.feed.video.Attributed
import app.feed.video.CoverItemHolder
import app.feed.video.ValidItem
import com.flipboard.data.models.ValidSectionLink

/**
 * A validated feed item as the feed's navigation handles it; the kinds of item it can be are
 * told by the interfaces of this package ([CustomTabItem], [CommentableItem], [AdItem]...).
 */
typealias FeedItemHolder<T> = ValidItem<T>

/** The raw item this one was built from. */
fun <T> FeedItemHolder<T>.feedItem(): T = legacyItem

/** The id of the item. */
fun <T> FeedItemHolder<T>.itemId(): String = itemId

/**
 * The section the item links to: its author's (videos, attributed items) or, for a section
 * cover, the covered section; null when it links to none.
 */
fun <T> FeedItemHolder<T>.sectionLink(): ValidSectionLink? = when (this) {
    is Attributed -> sectionLink
    is CoverItemHolder<*> -> sectionLink
    else -> null
}
