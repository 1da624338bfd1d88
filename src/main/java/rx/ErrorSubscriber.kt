/*
 * A single no-op subscriber serves both Observable and Single streams; onSubscribe drops the
 * Disposable, so the subscription cannot be cancelled through it, and only onError acts.
 */
package rx

import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import util.Logger

/**
 * The end of a stream (Observable or Single) run for its side effects: values are dropped, and an
 * error is logged rather than crashing the app.
 */
class ErrorSubscriber<T> : Observer<T>, SingleObserver<T> {
    override fun onSubscribe(d: Disposable) {}

    override fun onNext(value: T) {}

    override fun onSuccess(value: T) {}

    override fun onError(e: Throwable) {
        Logger.main.logException(e)
    }

    override fun onComplete() {}
}
