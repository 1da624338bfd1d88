/*
 * Pairs a view with, in its one subclass, the feed item it shows.
 */
package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

sealed class ItemViewHolder(val itemView: View) {
    class ItemViewHolderWithItem(val item: FeedItem, itemView: View) : ItemViewHolder(itemView)
}
