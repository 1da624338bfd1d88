/*
 * Rebuilds its rows on every bind. The title is set or hidden, old rows are removed, and one
 * SectionLinkView is added for each item that yields a section id. The linked section's id and
 * title take precedence over the item's own, and an item with neither id is skipped. The child
 * views are looked up lazily on first use, so they must already be inflated into this view before
 * bind.
 */
package flipboard.gui.community

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import app.community.SectionLinkView
import app.feed.video.FranchiseItemHolder
import extensions.setTextOrHide
import flipboard.model.FeedItem
import flipboard.service.Section
import models.SectionLinkItem
import res.R

/**
 * A titled list of sections suggested for following: one [SectionLinkView] row (title, follower
 * count, follow button) per section link of the franchise item.
 */
class FollowDiscoveryListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val titleView: TextView by lazy { findViewById(R.id.follow_discovery_title) }
    private val rowsView: LinearLayout by lazy { findViewById(R.id.follow_discovery_rows) }

    init {
        orientation = VERTICAL
    }

    /** Shows [franchiseItem]'s title and a row for each of its items that links to a section. */
    fun bind(section: Section, franchiseItem: FranchiseItemHolder<FeedItem>) {
        setTextOrHide(titleView, franchiseItem.title)
        rowsView.removeAllViews()
        franchiseItem.items.forEach { validItem ->
            val feedItem = validItem.legacyItem
            val linked = feedItem.section
            val sectionId = linked?.remoteid ?: feedItem.remoteid ?: return@forEach
            val row = SectionLinkView(context)
            // The outer section is passed to each row along with its link.
            row.bind(
                SectionLinkItem(feedItem, sectionId, linked?.title ?: feedItem.title, null),
                section
            )
            rowsView.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }
}
