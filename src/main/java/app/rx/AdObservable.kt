package app.rx

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs an ad request on the io scheduler and delivers its result on the main thread, where ad
 * views are built and attached to their holders.
 */
fun <T> Observable<T>.asAdObservable(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/** Turns a fetch for ad content into an ad observable (see [asAdObservable]). */
fun <T> Observable<T>.toAdObservable(): Observable<T> = asAdObservable()
