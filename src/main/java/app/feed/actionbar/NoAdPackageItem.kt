/*
 * Ad item for an ad holder with no ad to show; neither selectable nor clickable.
 */
package app.feed.actionbar

import flipboard.service.AdService

class NoAdPackageItem(adHolder: AdService.AdHolder) : AdItem<AdService.AdHolder>(
    ItemType.Types.ViewType.AD_NO_AD,
    adHolder,
    isSelectable = false,
    isClickable = false
)
