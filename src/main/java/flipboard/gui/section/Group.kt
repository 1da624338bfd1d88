package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * One page of a section feed: the [items] laid out together on it. Loading and no-content pages
 * are groups without items.
 */
class Group(
    val groupType: GroupType = GroupType.REGULAR,
    val items: List<FeedItem> = emptyList(),
) {
    enum class GroupType {
        REGULAR,
        LOADING,
        NO_CONTENT
    }
}
