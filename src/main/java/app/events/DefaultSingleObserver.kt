/*
 * A SingleObserver with empty onSubscribe and onSuccess and an onError that only logs. It keeps no
 * Disposable, so unlike DefaultObserver it cannot be disposed through the observer.
 */
package app.events

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import util.Logger

/**
 * A single observer for requests that are made for their side effects: the value is ignored and
 * an error is logged instead of crashing the app. Subclasses override the callbacks they need.
 */
open class DefaultSingleObserver<T> : SingleObserver<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onSuccess(value: T) {}

    override fun onError(e: Throwable) {
        Logger.main.warn("Unhandled error in single observer: %s", e)
    }
}
