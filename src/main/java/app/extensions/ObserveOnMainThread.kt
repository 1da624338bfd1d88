package app.extensions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Delivers the items on the Android main thread, so subscribers can touch views.
 */
fun <T> Observable<T>.observeOnMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
