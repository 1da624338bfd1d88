/*
 * Magazine feed header built from a section cover. Its title, subtitle and image URL are copied
 * from the cover once, when the header is constructed.
 */
package app.feed.actionbar

import app.feed.video.CoverItemHolder
import flipboard.model.FeedItem

/**
 * Header of a magazine feed: the cover's image, title and subtitle. [isImageHidden] leaves the
 * image area out even when the cover has an image.
 */
class MagazineHeaderItem(
    val coverItem: CoverItemHolder<FeedItem>,
    val isImageHidden: Boolean = false
) : PackageItem(ItemType.Types.ViewType.FEED_HEADER_MAGAZINE, false, false, false), CoverItem {
    val title: String? = coverItem.title
    /**
     * Uses the cover's description when the cover has no subtitle.
     */
    val subtitle: String? = coverItem.subtitle ?: coverItem.description
    val imageUrl: String? = coverItem.image?.url
}
