package app.deferred

import io.reactivex.Observable
import io.reactivex.Observer

/**
 * begin always runs before computeValue, on every subscribeActual call.
 */
abstract class DeferredSingle<T : Any> : Observable<T>() {

    override fun subscribeActual(observer: Observer<in T>) {
        begin(observer)
        observer.onNext(computeValue())
    }

    protected abstract fun computeValue(): T

    protected abstract fun begin(observer: Observer<in T>)

}
