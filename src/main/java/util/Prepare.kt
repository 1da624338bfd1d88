package util

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Readies a stream of in-memory work (filtering, sorting...) to run off the main thread: it is
 * subscribed on the computation scheduler.
 */
fun <T> Observable<T>.prepare(): Observable<T> = subscribeOn(Schedulers.computation())
