/*
 * Wraps a list of feed items as one home carousel cover entry that can be expanded, exposing them
 * both unchanged through ItemsProvider and as CoverItem2 wrappers sorted for display. The
 * companion decides which items may go into a carousel.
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
import flipboard.model.FeedItem

/**
 * Items without an image count as area 0 and sort last; for example, a 300x200 image (60000) comes
 * before a 100x100 one (10000), and equal areas keep their input order.
 */
class CarouselItem(override val items: List<ValidItem<FeedItem>>) : PackageItem(ItemType.Types.ViewType.ITEM_HOME_CAROUSEL_COVER, true, false, false), CoverItem, ItemsProvider, app.feed.actionbar.Expandable {
    /**
     * Starts collapsed on every new instance.
     */
    override var expanded: Boolean = false
    // Largest image area first
    val carouselItems =
        items.map { CoverItem2(it) }.sortedByDescending { it.image?.run { this.width * this.height } ?: 0 }

    companion object {
        /**
         * True for exactly seven item kinds; any other ValidItem is refused.
         */
        fun isCarouselEligible(item: ValidItem<FeedItem>) =
                item is ArticleItem ||
                item is YdnItem ||
                item is BaseVideo ||
                item is ReplicaLinkItem ||
                item is StatusUpdateItem ||
                item is TableOfContentsItem ||
                item is ComingUpItem
    }
}
