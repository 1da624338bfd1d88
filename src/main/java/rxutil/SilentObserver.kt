/*
 * Observer for Observable and Maybe streams whose every callback is empty: errors are dropped
 * without logging, and the Disposable is discarded, so the subscription cannot be cancelled
 * through this observer.
 */
package rxutil

import io.reactivex.MaybeObserver
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Subscribes to a stream (or a Maybe) run for its side effects, ignoring values and errors alike:
 * for work whose failure needs no handling, such as a load that waits for a view's layout.
 */
open class SilentObserver<T> : Observer<T>, MaybeObserver<T> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T) {
    }

    override fun onSuccess(t: T) {
    }

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
}
