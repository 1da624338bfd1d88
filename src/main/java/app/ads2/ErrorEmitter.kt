package app.ads2

import flipboard.service.AdService.AdHolder
import wk.e_2

class ErrorEmitter(val subject: e_2<AdHolder>) : (Throwable) -> Unit {
	/**
	 * The throwable is handed to subject.onError as is.
	 */
	override fun invoke(throwable: Throwable) {
		subject.onError(throwable)
	}

}
