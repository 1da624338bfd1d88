package ext

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Subscribes on a background (I/O) thread, so the stream's work stays off the main thread.
 */
fun <T> Observable<T>.subscribeOnBackground(): Observable<T> = subscribeOn(Schedulers.io())

/** Same as [Observable.subscribeOnBackground], for callers that pass the stream in. */
@JvmName("subscribeOnBackgroundOf")
fun <T> subscribeOnBackground(observable: Observable<T>): Observable<T> = observable.subscribeOn(Schedulers.io())
