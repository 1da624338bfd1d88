/*
 * Wraps a FollowDiscoveryListView as a feed child item. bindItem stores the section and converts
 * the feed item into a franchise holder, which the list view then renders. When the item becomes
 * active, it reports a pagebox impression through the action listener and records the section's
 * last-shown time. bindItem must run before activation because section is lateinit.
 */
package app.community

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import callbacks.AdItemCallbacks
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.ChildViewHolder
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.Section
import app.feed.video.FranchiseItemHolder
import res.R

class FollowDiscoveryItem(context: Context, parent: ViewGroup?) : ChildViewHolder, AdItemCallbacks {
    private lateinit var section: Section
    private val listView = LayoutInflater.from(context)
        .inflate(R.layout.follow_discovery_list_view, parent, false) as FollowDiscoveryListView
    private var franchiseItem: FranchiseItemHolder<FeedItem>? = null
    var actionListener: SectionViewUsageTracker? = null
        /**
         * The renamed JVM setter avoids a signature clash with the explicit setActionListener
         * below.
         */
        @JvmName("assignActionListener") set

    fun setActionListener(actionListener: SectionViewUsageTracker?) {
        this.actionListener = actionListener
    }

    override fun onActiveChanged(active: Boolean): Boolean {
        val feedItem = item
        // An inactive change or an unbound item does nothing except return the flag.
        if (feedItem != null && active) {
            actionListener?.trackPageboxShown(
                section,
                feedItem,
                "pageboxList",
                "recommended_topics",
                feedItem.getItemInsertIndex()
            )
            // Recorded whenever the item is active and bound, even when no listener is set.
            section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        return active
    }

    override fun getItem(): FeedItem? = franchiseItem?.legacyItem

    override fun bindItem(previousSection: Section?, section: Section, feedItem: FeedItem) {
        this.section = section
        franchiseItem = feedItem.toValidItem() as FranchiseItemHolder<FeedItem>
        franchiseItem?.let { listView.bind(section, it) }
    }

    override fun onPageOffsetChange(offset: Int): Boolean = false

    override fun getView(): View = listView
    override fun isReusable(): Boolean = false
}
