package app.feed.actionbar

import flipboard.service.AdService

/**
 * A list entry that shows an ad; [adHolder] carries the loaded ad. Ads are selectable and
 * clickable unless the subclass says otherwise.
 */
abstract class AdItem<T : AdService.AdHolder>(
    viewType: ItemType.Types.ViewType,
    val adHolder: T,
    isFullBleed: Boolean = false,
    isSelectable: Boolean = true,
    isClickable: Boolean = true
) : PackageItem(viewType, isFullBleed, isSelectable, isClickable) {
    /**
     * How many rows further down the list the ad landed than the slot it was meant for (0 when
     * it went where it was meant to), reported with its placement.
     */
    var drift: Int = 0
}
