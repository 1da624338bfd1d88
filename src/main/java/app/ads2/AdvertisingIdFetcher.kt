package app.ads2

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import app.events.ValueHolder
import flipboard.service.AppManager

object AdvertisingIdFetcher : (Int) -> ValueHolder<String>? {
	override fun invoke(ignored: Int): ValueHolder<String>? {
		try {
			val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppManager.instance.context)
			return adInfo?.let {
				if (it.id != null) {
					// The holder carries the limit-ad-tracking flag as "1" or "0", never the id
					// itself.
					ValueHolder(if (it.isLimitAdTrackingEnabled) "1" else "0")
				} else {
					ValueHolder(null)
				}
			}
		} catch (t: Exception) {
			// Any exception gives an empty holder, while a null info gives null.
			return ValueHolder(null)
		}
	}
}
