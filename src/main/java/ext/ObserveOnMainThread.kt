package ext

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Delivers the values of [observable] on the main thread, so its result blocks may touch views.
 */
fun <T> observeOnMainThread(observable: Observable<T>): Observable<T> =
    observable.observeOn(AndroidSchedulers.mainThread())
