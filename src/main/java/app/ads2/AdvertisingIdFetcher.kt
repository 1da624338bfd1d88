package app.ads2

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import app.events.ValueHolder
import flipboard.service.AppManager

object AdvertisingIdFetcher : (Int) -> ValueHolder<String>? {
	override fun invoke(ignored: Int): ValueHolder<String>? = getValueHolder(AppManager.instance.context)

	/** Reads the advertising id of the device through [context]; the holder carries null when it has none. */
	@JvmStatic
	fun getValueHolder(context: android.content.Context): ValueHolder<String>? {
		try {
			val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
			return adInfo?.let { ValueHolder(it.id) }
		} catch (t: Exception) {
			// Any exception gives an empty holder, while a null info gives null.
			return ValueHolder(null)
		}
	}
}
