package extensions

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/** Runs the subscription (the network call) on the I/O threads. */
fun <T> Observable<T>.subscribeInBackground(): Observable<T> = subscribeOn(Schedulers.io())
