/*
 * Forwards a received throwable through handleError, which ends the subject with that error.
 */
package app.ads2

import flipboard.service.AdService.AdHolder
import io.reactivex.subjects.Subject

class ThrowableForwarder(val subject: Subject<AdHolder>) : (Throwable) -> Unit {
	override fun invoke(throwable: Throwable) {
		throwable?.apply {
			handleError(this)
		}
	}

	fun handleError(t: Throwable) {
		subject.onError(t)
	}
}
