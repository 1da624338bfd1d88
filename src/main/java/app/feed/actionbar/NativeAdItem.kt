/*
 * Wraps an ad holder as a storyboard native ad entry, exposing the item the ad refers to, or else
 * the ad item itself, and its section's tile image.
 */
package app.feed.actionbar

import flipboard.service.AdService

class NativeAdItem(adHolder: AdService.AdHolder) : AdItem<AdService.AdHolder>(ItemType.Types.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, adHolder) {
    val feedItem = adHolder.ad.item.refersTo ?: adHolder.ad.item
    val sectionImage = adHolder.ad.item.section?.tileImage
}
