package app.feed.actionbar

/**
 * An entry of a section feed list that is not a plain feed item: headers, carousels, dividers,
 * ads. [viewType] picks the view holder; a full-bleed entry is drawn edge to edge.
 */
abstract class PackageItem(
    val viewType: ItemType.Types.ViewType,
    val isFullBleed: Boolean,
    open val isSelectable: Boolean,
    open val isClickable: Boolean
) : FeedListItem
