/*
 * Terminal observer that drops values and completion and sends errors to the main logger; as a
 * DisposableObserver, it can be disposed to cancel its stream.
 */
package rx

import io.reactivex.observers.DisposableObserver
import util.Logger

/**
 * An observer for streams run only for their side effects (doOnNext...): it takes the values,
 * logs an error instead of letting it crash the app, and can be disposed to stop the stream.
 */
open class BaseObserver<T> : DisposableObserver<T>() {
    override fun onNext(value: T) {}

    override fun onError(e: Throwable) {
        Logger.main.logException(e)
    }

    override fun onComplete() {}
}
