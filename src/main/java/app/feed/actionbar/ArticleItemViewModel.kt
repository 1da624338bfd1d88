/*
 * Wraps one plain feed item as an ITEM_ARTICLE row and keeps its selection state in the row
 * itself, so the state survives view recycling.
 */
package app.feed.actionbar

import app.feed.video.ValidItem
import flipboard.model.FeedItem

/** The row of one plain feed item (an article, a video, a status...) of a section feed. */
class ArticleItemViewModel(item: ValidItem<FeedItem>, isInGroup: Boolean = false) :
    FeedItemViewModel(ItemType.Types.ViewType.ITEM_ARTICLE, item, isInGroup) {
    private var selected = false

    /** The title, image and publisher the row shows, worked out for each kind of item. */
    val cover = CoverItem2(item)

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun isSelected(): Boolean = selected
}
