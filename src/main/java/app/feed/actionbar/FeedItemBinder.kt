/*
 * Wires a row's item menu: bind caches the item for the screens it opens, builds one menu action
 * and attaches it both to the optional overflow button and to a long press on the whole row.
 */
package app.feed.actionbar

import android.view.View
import app.ads2.SectionActionHandler
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section
import app.R

/**
 * Binds what every feed item row of [section] has: the item's menu (from the row's overflow button
 * when it has one, and from a long press on the row). With [showLikeOnly] the menu offers like
 * alone, without share and the item's details.
 */
class FeedItemBinder(
    private val section: Section,
    private val itemView: View,
    private val actionHandler: SectionActionHandler,
    private val showLikeOnly: Boolean
) {
    /**
     * Null when the row's layout has no overflow button; the long press then anchors the menu on
     * the row itself.
     */
    private val overflowButton: View? = itemView.findViewById(R.id.package_item_overflow)

    /** Shows [item]'s actions on the row; [navFrom] says where they are reported as coming from. */
    fun bind(item: FeedItem, navFrom: String) {
        // The item screens opened from this row find the item without asking the server.
        FeedItemCache.putItem(section, item)
        val showMenu = { anchor: View ->
            actionHandler.showOverflowMenu(item, anchor, itemView, true, !showLikeOnly, !showLikeOnly)
        }
        overflowButton?.setOnClickListener { showMenu(it) }
        itemView.setOnLongClickListener {
            showMenu(overflowButton ?: itemView)
            // Returning true consumes the long press, so it does not also count as a tap.
            true
        }
        // The row's tag carries the navigation context that the actions report.
        itemView.tag = navFrom
    }
}
