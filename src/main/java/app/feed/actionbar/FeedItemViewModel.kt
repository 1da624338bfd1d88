/*
 * The base of every row that shows exactly one feed item. FeedUpdater looks items up, deduplicates
 * them and restores muted ones only through rows of this type.
 */
package app.feed.actionbar

import app.feed.video.ValidItem
import flipboard.model.FeedItem

/**
 * A list entry for one feed item; [isInGroup] tells whether it is drawn inside a group of items.
 */
abstract class FeedItemViewModel(
    viewType: ItemType.Types.ViewType,
    val item: ValidItem<FeedItem>,
    val isInGroup: Boolean
) : PackageItem(viewType, false, true, true) {
    /** The feed item this row shows, as the row's click and menu actions take it. */
    val itemHolder: ValidItem<FeedItem>
        get() = item

    /** Where actions on this row are reported as coming from. */
    var navContext: String = "layout"

    /**
     * Each subclass stores the selection state on its own.
     */
    abstract fun setSelected(selected: Boolean)

    abstract fun isSelected(): Boolean
}
