package flipboard.gui.section

import android.view.View
import flipboard.model.FeedItem

/** What a like action acts on, as passed to [FeedActionsViewModel.handleLikeAction]. */
object LikeTarget {
    /** The like target for [item], shown in [itemView] (which the like animation starts from). */
    @JvmStatic
    @Suppress("FunctionName")
    fun ItemWrapper(item: FeedItem, itemView: View): ItemViewHolder = ItemViewHolder.ItemViewHolderWithItem(item, itemView)
}
