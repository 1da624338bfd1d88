package app.ads2

import flipboard.service.AdService.AdHolder
import wk.e_2

class ThrowableForwarder(val subject: e_2<AdHolder>) : (Throwable) -> Unit {
	override fun invoke(throwable: Throwable) {
		throwable?.apply {
			handleError(this)
		}
	}

	/**
	 * Every throwable reaches subject.onError unchanged.
	 */
	fun handleError(t: Throwable) {
		subject.onError(t)
	}
}
