/*
 * Frees the ad objects behind a shown ad and decides whether brand-safety targeting applies to an
 * ad. Both functions branch on view type or flags in a fixed order, and the first matching branch
 * decides.
 */
package flipboard.gui.board

import flipboard.gui.FlintAdView
import flipboard.gui.section.item.MraidItemView
import flipboard.gui.section.item.PublisherAdItemView
import flipboard.model.Ad
import flipboard.service.AdService
import flipboard.service.setting

fun AdService.AdHolder.destroyAdView() {
    val view = this.view
    when (view) {
        is FlintAdView -> view.release()
        is PublisherAdItemView -> view.destroyAd()
        is MraidItemView -> {
            data.item?.dfpNativeCustomTemplateAd?.destroy()
            view.resetMraid()
        }
        else -> {
            data.item?.dfpUnifiedNativeAd?.destroy()
            data.item?.dfpNativeCustomTemplateAd?.destroy()
        }
    }
}

fun Ad.shouldApplyBrandSafety(): Boolean {
    // The item that the ad's item refers to is judged, falling back to the ad's item itself when
    // it refers to nothing.
    val refersTo = item?.refersTo ?: item
    return when {
        refersTo == null -> false
        isDfpMediationAd -> false
        ad_type == "no-ad" -> false
        refersTo.dfpNativeCustomTemplateAd != null -> refersTo.isBrandSafetyAd
        refersTo.isNativeAdx -> setting.useBrandSafetyWithNativeSystemTemplateAds
        // Cases are checked top to bottom, so an item flagged isMraidAd returns false before the
        // full-bleed and size checks are reached.
        refersTo.isMraidAd -> false
        refersTo.isMraidFullBleed -> setting.useBrandSafetyWithFullscreenBannerAds
        is300x250Mraid -> setting.useBrandSafetyWith300x250BannerAds
        is300x600Mraid -> setting.useBrandSafetyWith300x600BannerAds
        else -> false
    }
}
