/*
 * Keeps a list of pages and the index of the current group. addGroup appends a page and then tries
 * to place the pending ad, which is set through the companion. The ad page is inserted at its
 * target index only once that many pages exist, and the current group index shifts when the ad
 * lands at or before it. createPageAfterCurrentGroup inserts a single-item page after the current
 * one.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.AdService

/**
 * Lays a section's items out in pages and places the section's ad among them. Groups are added in
 * feed order; an ad waits as the pending ad until the page it asks for ([flipboard.model.Ad.page])
 * exists, and is then given a page of its own at that position.
 */
class AdPaginator {
    private val pages = mutableListOf<MutableList<FeedItem>>()
    private var currentGroupIndex = -1
    private var pendingAd: AdService.AdHolder? = null

    /** Where the items being paged came from ("network", "cache"...). */
    var dataSource: String? = null
        private set

    /** The pages so far, each the items it shows, in order. */
    val pageList: List<List<FeedItem>>
        get() = pages

    /** Adds the next group of items as a new page and makes it the current group. */
    fun addGroup(items: List<FeedItem>) {
        pages.add(items.toMutableList())
        currentGroupIndex = pages.lastIndex
        placeNativeAd()
    }

    /** Puts [item] on a page of its own right after the current group, which it then becomes. */
    fun createPageAfterCurrentGroup(item: FeedItem) {
        currentGroupIndex = (currentGroupIndex + 1).coerceAtMost(pages.size)
        pages.add(currentGroupIndex, mutableListOf(item))
    }

    /** Places the pending ad when its page exists; otherwise it keeps waiting. */
    private fun placeNativeAd() {
        val holder = pendingAd ?: return
        // An ad with no item stays pending.
        val item = holder.ad.item ?: return
        // A negative page is treated as 0, the front.
        val target = holder.ad.page.coerceAtLeast(0)
        // The target may equal the page count, which adds the ad at the end. For example, target 3
        // waits while 2 pages exist and is placed when the third is added.
        if (target > pages.size) {
            return
        }
        pages.add(target, mutableListOf(item))
        if (target <= currentGroupIndex) {
            currentGroupIndex++
        }
        pendingAd = null
    }

    companion object {
        @JvmStatic
        fun setPendingAd(paginator: AdPaginator, ad: AdService.AdHolder?) {
            paginator.pendingAd = ad
        }

        @JvmStatic
        fun placeNativeAdFor(paginator: AdPaginator) {
            paginator.placeNativeAd()
        }

        @JvmStatic
        fun setDataSource(paginator: AdPaginator, source: String) {
            paginator.dataSource = source
        }
    }
}
