package app.ads2

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import app.events.ValueHolder
import flipboard.service.AppManager

object AdvertisingIdFetcher : (Int) -> ValueHolder<String>? {
	override fun invoke(ignored: Int): ValueHolder<String>? = getValueHolder(AppManager.instance.context)

	/** Reads the advertising-id info of the device through [context]; see [invoke] for what the holder carries. */
	@JvmStatic
	fun getValueHolder(context: android.content.Context): ValueHolder<String>? {
		try {
			val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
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
