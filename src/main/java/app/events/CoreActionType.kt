/*
 * A SingleObserver whose onSubscribe and onSuccess do nothing and whose onError only logs a
 * warning. The Disposable is not kept, so the subscription cannot be ended through this observer.
 */
package app.events

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import util.Logger

/**
 * An observer for single-result requests run for their side effects: the result is ignored, and
 * an error is logged instead of crashing the app.
 */
open class CoreActionType<T> : SingleObserver<T> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onSuccess(value: T) {
    }

    override fun onError(e: Throwable) {
        Logger.main.warn("Unhandled error in single observer: %s", e)
    }
}
