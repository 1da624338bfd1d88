/*
 * Passes any throwable it receives straight to the subject as its terminal error.
 */
package app.ads2

import flipboard.service.AdService.AdHolder
import io.reactivex.subjects.Subject

class ErrorEmitter(val subject: Subject<AdHolder>) : (Throwable) -> Unit {
	override fun invoke(throwable: Throwable) {
		subject.onError(throwable)
	}

}
