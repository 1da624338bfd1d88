package rx

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import util.Logger

/**
 * Observer with empty callbacks, to subscribe to a stream whose work happens in its operators.
 * Errors are logged so they don't reach the global error handler.
 */
open class ObserverAdapter<T> : Observer<T> {
    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(value: T) {
    }

    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
        Logger.main.warn("Unhandled error in observer: %s", e)
    }
}
