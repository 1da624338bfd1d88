/*
 * Feed row model for a section entry that copies its display fields from the FeedItemSource once,
 * at construction. Only the selection flag changes later, through the two overrides.
 */
package app.feed.actionbar

import app.ads2.StringResources
import app.feed.actionbar.ItemType.Types
import com.flipboard.data.models.ValidSectionLink
import data.FeedItemSource
import flipboard.model.FeedItem

class SectionItemViewModel(
        item: FeedItemSource<FeedItem>,
        isInGroup: Boolean
) : FeedItemViewModel(Types.ViewType.ITEM_SECTION,
        item, isInGroup) {

    /**
     * Starts false for every instance and is never taken from the item.
     */
    private var selected: Boolean = false

    val image = item.image
    /**
     * Only items of type "topic" get their title passed through StringResources.getTopicTitle, and
     * every other type keeps the raw title.
     */
    val title = if ("topic" == item.type) StringResources.getTopicTitle(item.title) else item.title
    val subtitle = item.subtitle
    val coverImage = item.coverImage
    /** The section this row stands for. */
    val sectionLink: ValidSectionLink = item.sectionLink
    private val linkId: String? = sectionLink.linkId
    /** How many items or followers the section has, when known. */
    val count = item.count

    override fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    override fun isSelected(): Boolean {
        return selected
    }
}
