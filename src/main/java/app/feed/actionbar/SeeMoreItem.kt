/*
 * Clickable, selectable package item that wraps a franchise holder; it starts out unselected.
 */
package app.feed.actionbar

import app.feed.video.FranchiseItemHolder
import flipboard.model.FeedItem

class SeeMoreItem(
    val franchiseItem: FranchiseItemHolder<FeedItem>
) : PackageItem(ItemType.Types.ViewType.SEE_MORE, false, true, true), Selectable, BrandSafe {
    override var isSelected = false
    override val isClickable = true
}
