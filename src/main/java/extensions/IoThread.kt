package extensions

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/** Runs the subscription (and so the upstream work) on the IO scheduler. */
fun <T> Observable<T>.ioThread(): Observable<T> = subscribeOn(Schedulers.io())
