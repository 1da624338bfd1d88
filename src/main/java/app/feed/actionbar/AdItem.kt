package app.feed.actionbar

/**
 * A list entry that shows an ad; [adHolder] carries the loaded ad. Ads are selectable and
 * clickable unless the subclass says otherwise.
 */
abstract class AdItem<T>(
    viewType: ItemType.Types.ViewType,
    val adHolder: T,
    isFullBleed: Boolean = false,
    isSelectable: Boolean = true,
    isClickable: Boolean = true
) : PackageItem(viewType, isFullBleed, isSelectable, isClickable)
