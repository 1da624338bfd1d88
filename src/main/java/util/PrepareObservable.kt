package util

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Makes the stream do its work (file writes, parsing...) on the io scheduler, off the main thread.
 * Results are not moved back to the main thread.
 */
fun <T> Observable<T>.prepareObservable(): Observable<T> = subscribeOn(Schedulers.io())
