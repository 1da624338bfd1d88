package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/** The item a like (or other item action) acts on, with the view that shows it. */
object FeedItemPreview {
    /** [item] shown in [itemView]. */
    @JvmStatic
    @Suppress("FunctionName")
    fun Item(item: FeedItem, itemView: View): ItemViewHolder = ItemViewHolder.ItemViewHolderWithItem(item, itemView)
}
