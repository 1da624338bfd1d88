/*
 * Wraps an ad holder as a feed entry of the constructed native DFP ad view type.
 */
package app.feed.actionbar

import flipboard.service.AdService

class DfpNativeAdItem(adHolder: AdService.AdHolder) : AdItem<AdService.AdHolder>(ItemType.Types.ViewType.AD_CONSTRUCTED_NATIVE_DFP, adHolder)
