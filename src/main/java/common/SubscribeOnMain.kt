package common

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Subscribes to the source, and delivers its results, on the Android main thread, so the
 * subscriber can touch views.
 */
fun <T> Observable<T>.subscribeOnMain(): Observable<T> =
    subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
