/*
 * Wraps an AdService.AdHolder as an ad item whose view type and full-bleed flag both come from one
 * check: the isMraidFullBleed flag on the holder's feed item.
 */
package app.feed.actionbar

import app.feed.actionbar.ItemType.Types
import flipboard.service.AdService

class AdPackageViewHolder(adHolder: AdService.AdHolder) : AdItem<AdService.AdHolder>(
        AdFormatHelper.formatFor(adHolder),
        adHolder,
        AdFormatHelper.isFullBleed(adHolder)) {

    companion object AdFormatHelper {
        fun isFullBleed(adHolder: AdService.AdHolder): Boolean {
            return adHolder.adItem.item.isMraidFullBleed
        }

        /**
         * A full-bleed holder gets the full-page MRAID view type, and every other holder gets the
         * regular MRAID type.
         */
        fun formatFor(adHolder: AdService.AdHolder) = if (isFullBleed(adHolder)) {
            Types.ViewType.AD_MRAID_FULL_PAGE
        } else {
            Types.ViewType.AD_MRAID
        }
    }

}
