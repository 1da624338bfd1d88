package util

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** Does the work on the io scheduler and delivers the results on the main thread. */
fun <T> Observable<T>.applySchedulers(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/** [source] doing its work on the io scheduler and delivering on the main thread. */
@JvmName("applySchedulersTo")
fun <T> applySchedulers(source: Observable<T>): Observable<T> = source.applySchedulers()
