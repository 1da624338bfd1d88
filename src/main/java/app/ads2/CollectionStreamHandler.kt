/*
 * Completes a promoted collection ad once its feed stream has loaded and reports the outcome
 * through the given subject. The first group with items becomes the ad's item, the line item id
 * and franchise fields are copied onto the ad, and the holder is attached. The subject then gets
 * the holder at once, or only after a companion ad for collectionId has loaded.
 */
package app.ads2

import app.events.DefaultObserver
import app.util.isNotEmpty
import extensions.subscribeOnIo
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.FeedItemStream
import flipboard.service.AdService
import flipboard.service.AdService.AdHolder
import io.reactivex.subjects.Subject

class CollectionStreamHandler(
	val adHolder: AdHolder,
	val customTemplateAd: NativeCustomFormatAd,
	val lineItemId: String?,
	val collectionId: String?,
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
		// A null stream or no group with items ends the subject with an error and leaves the ad
		// untouched.
		val promotedCollection = flailResult.stream?.firstOrNull {
			it.isGroup && it.items.isNotEmpty()
		} ?: run {
			subject.onError(IllegalStateException("no collection is returned"))
			return
		}
		adHolder.ad.apply {
			item = AdRequester.applyPromotedFields(promotedCollection, customTemplateAd)
			this.lineItemId = this@CollectionStreamHandler.lineItemId
			franchiseId = promotedCollection.remoteid
			franchiseType = promotedCollection.type

		}
		AdRequester.attachAdHolder(adHolder)
		if (collectionId == null) {
			subject.onNext(adHolder)
			subject.onComplete()
		} else {
			// Load the companion ad first, then hand the holder on
			AdRequester.requestFlintDfpAd(
				null,
				collectionId.toString(),
				width,
				height
			).subscribeOnIo()
				.doOnNext {
					adHolder.ad.dfp_companion_ad = it
					subject.onNext(adHolder)
					subject.onComplete()
				}
				.doOnError {
					// A failed companion request drops the whole collection rather than emitting
					// it without one.
					AdService.log.d("promoted collection FSA failed to load, dropping promoted collection")
					subject.onError(it)
				}
				.subscribe(DefaultObserver())
		}
	}

}
