/*
 * Today header entry that copies the cover item's title and description when built; only the
 * description is public.
 */
package app.feed.actionbar

import app.feed.video.CoverItemHolder
import flipboard.model.FeedItem

class TodayHeaderItem(sectionCoverItem: CoverItemHolder<FeedItem>) : PackageItem(ItemType.Types.ViewType.FEED_HEADER_TODAY, false, false, true) {
    private val coverTitle = sectionCoverItem.title
    val coverDescription = sectionCoverItem.description
}
