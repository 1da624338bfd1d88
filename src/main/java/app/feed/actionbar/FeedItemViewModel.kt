package app.feed.actionbar

/**
 * A list entry for one feed item; [isInGroup] tells whether it is drawn inside a group of items.
 */
abstract class FeedItemViewModel<T>(
    val viewType: ItemType.Types.ViewType,
    val item: T,
    val isInGroup: Boolean
) {
    abstract fun setSelected(selected: Boolean)

    abstract fun isSelected(): Boolean
}
