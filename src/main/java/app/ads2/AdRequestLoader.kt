/*
 * Maps an advertising id holder to an observable that emits a ready ad holder. It stamps the slot
 * position on both ads and builds shared request parameters from ad hints, banner sizes and
 * targeting keys. It then picks one path by ad type: a banner request, a native request with
 * fallback, a redirect request, an error, or the supplied ad unchanged. Each emitted holder then
 * passes a brand safety step before it reaches subscribers.
 */
package app.ads2

import app.ads.AdConfig
import app.events.ValueHolder
import app.util.observeOnIo
import flipboard.gui.board.AdHelper
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.AdService
import flipboard.service.AdService.AdHolder
import flipboard.service.AdService2
import flipboard.service.Section
import io.reactivex.Observable
import io.reactivex.ObservableSource

class AdRequestLoader(
	val ad: Ad,
	val position: Int,
	val secondAd: Ad?,
	val feedItem: FeedItem?,
	val section: Section?,
	val width: Int,
	val height: Int,
	val adConfig: AdConfig,
	val allowBanner: Boolean,
	val allowVideo: Boolean,
	val isFirstAdSlot: Boolean,
	val targetingKeys: BrandSafetyTargetingKeys,
	val keywords: List<String>,
	val applyAdUnit: Boolean,
	val checkMediumRectangle: Boolean
) : (ValueHolder<String>) -> ObservableSource<out AdHolder> {

	override fun invoke(adIdValueHolder: ValueHolder<String>): ObservableSource<out AdHolder> {
		AdService.log.d("Ad position: $position, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} ")
		ad.position = position
		secondAd?.position = position
		val adHolder = AdHolder(ad)
		// Feed item hints win over section hints; with neither, adUnit stays null and the redirect
		// branch needs the item's own dfp_unit_id.
		val adHints = feedItem?.adhints ?: section?.meta?.adHints
		val adUnit = adHints?.let { NativeAdHelper.findDfpAdUnit(it) }
		val bannerSizes = NativeAdHelper.getDfpBannerSizes(width, height, adConfig, allowBanner)
		val adRequestParams: Map<String, Any> = AdHelper.buildAdRequestParams(allowVideo, allowBanner, position, isFirstAdSlot, adUnit, targetingKeys, secondAd, adIdValueHolder.value)
		val vastAllowed = AdManager.isEnabled()
			&& DeviceHelper.isHighQuality()
			&& isFirstAdSlot
		// For example, a VAST second ad with flcpm set but in a later slot fails vastAllowed, so
		// it is not eligible and null is passed as the second ad below.
		val showEligibleVast = secondAd != null && secondAd.flcpm != null && (!secondAd.isVast || vastAllowed) // should only show VAST if enabled
		// Branches are tried in order, so the validity and VAST checks only apply to ads not taken
		// by the three request branches.
		return when {
			ad.ad_type == "standard" && ad.item.isMraidAdx -> {
				NativeAdHelper.requestDfpBannerAd(adHolder, section, allowBanner, keywords, bannerSizes, adRequestParams)
			}
			ad.ad_type == "native" && ad.item.isNativeAdx -> {
				NativeAdHelper.requestNativeAdWithFallback(adHolder, section, allowBanner, width, height, keywords, null, adRequestParams, false, null)
			}
			ad.ad_type == "native" && ad.item != null && ad.item.isDfpRedirect && (adUnit != null || ad.item.dfp_unit_id != null) -> {
				if (applyAdUnit && adUnit != null) {
					adHolder.ad.item.dfp_unit_id = adUnit.unit_id
				}
				// Only a 300 by 250 entry among the banner sizes triggers the targeting step;
				// otherwise the request goes out at once.
				val mediumRectangle = if (checkMediumRectangle) {
					bannerSizes.firstOrNull {
						it.width == 300 && it.height == 250
					}
				} else {
					null
				}
				if (mediumRectangle != null) {
					val requestStart = System.currentTimeMillis()
					// The targeting result is awaited before the request and its wait is added to
					// ad.loadingTime; with Kotlin map plus, a key present in both maps takes its
					// value from adRequestParams.
					NativeAdHelper.createTargetingObservable()
						.observeOnIo()
						.flatMap {
							// update loading time with TAM
							ad.loadingTime += (System.currentTimeMillis() - requestStart)
							// Append TAM arguments to adRequestParams
							val requestParams = it + adRequestParams
							NativeAdHelper.requestNativeAdWithFallback(adHolder, section, allowBanner, width, height, keywords, bannerSizes, requestParams, adConfig.enablePromotedCollection, secondAd.takeIf { showEligibleVast }, applyAdUnit)
						}
				} else {
					// trigger native ad request
					NativeAdHelper.requestNativeAdWithFallback(adHolder, section, allowBanner, width, height, keywords, bannerSizes, adRequestParams, adConfig.enablePromotedCollection, secondAd.takeIf { showEligibleVast }, applyAdUnit)
				}
			}
			!ad.isValid || ad.isThirdPartyNetworkAd -> {
				Observable.error(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
			}
			ad.isVast && !isFirstAdSlot -> {
				Observable.error(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
			}
			else -> {
				// Use the supplied ad.
				NativeAdHelper.attachAdHolder(adHolder)
				Observable.just(adHolder)
			}

		}.flatMap {
			// Request brand safety keys.
			val brandSafetyKeysUrl: String? = ad.brandsafety
			// A blank or missing URL passes the upstream holder through; otherwise the fetched
			// keys are stored on adHolder, which is then emitted in place of the upstream value.
			if (!brandSafetyKeysUrl.isNullOrBlank()) {
				AdService2.fetchBrandSafetyKeys(brandSafetyKeysUrl)
					.doOnNext { brandSafetyKeys -> adHolder.brandSafetyKeys = brandSafetyKeys }
					.map { adHolder }
			} else {
				Observable.just(it)
			}
		}
	}

}
