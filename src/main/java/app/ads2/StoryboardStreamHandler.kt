/*
 * Completes a promoted storyboard ad once its feed stream has loaded and reports through the given
 * subject. The first section item in the stream supplies the ad's item, the line item id is copied
 * over and the holder is attached. The subject then receives the holder at once, or only after the
 * companion ad for storyboardId loads.
 */
package app.ads2

import app.events.DefaultObserver
import extensions.subscribeOnIo
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItemStream
import flipboard.service.AdService
import flipboard.service.AdService.AdHolder
import io.reactivex.subjects.Subject

class StoryboardStreamHandler(
	val adHolder: AdHolder,
	val customTemplateAd: NativeCustomFormatAd,
	val lineItemId: String?,
	val storyboardId: String?,
	val subject: Subject<AdHolder>,
	val width: Int,
	val height: Int
) : (FeedItemStream) -> Unit {
	override fun invoke(it: FeedItemStream) {
		val requestNativeAdObservables = it
		requestNativeAdObservables?.apply {
			onStreamLoaded(this)
		}
	}

	fun onStreamLoaded(flailResult: FeedItemStream) {
		// A null stream or no section item ends the subject with an error before the ad is
		// changed.
		val promotedStoryboard = flailResult.stream?.firstOrNull {
			it.isSection
		} ?: run {
			subject.onError(IllegalStateException("no storyboard is returned"))
			return
		}
		adHolder.ad.apply {
			item = AdRequester.applyStoryboardFields(promotedStoryboard, customTemplateAd)
			this.lineItemId = this@StoryboardStreamHandler.lineItemId
		}
		AdRequester.attachAdHolder(adHolder)
		if (storyboardId == null) {
			subject.onNext(adHolder)
			subject.onComplete()
		} else {
			// Load the companion ad first, then hand the holder on
			AdRequester.requestFlintDfpAd(
				null,
				storyboardId.toString(),
				width,
				height
			).subscribeOnIo()
				.doOnNext {
					adHolder.ad.dfp_companion_ad = it
					subject.onNext(adHolder)
					subject.onComplete()
				}
				.doOnError {
					AdService.log.d("promoted storyboard FSA failed to load, dropping promoted storyboard")
					subject.onError(it)
				}
				.subscribe(DefaultObserver())
		}
	}
}
