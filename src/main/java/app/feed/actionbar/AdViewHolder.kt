/*
 * Wraps an ad holder as a feed entry of the AD_VAST view type and exposes it again through item.
 */
package app.feed.actionbar

import app.feed.actionbar.ItemType.Types.ViewType
import flipboard.service.AdService

class AdViewHolder(adHolder: AdService.AdHolder) :
        AdItem<AdService.AdHolder>(ViewType.AD_VAST, adHolder) {

    /** The ad holder this entry shows. */
    val item: AdService.AdHolder
        get() = adHolder
}
