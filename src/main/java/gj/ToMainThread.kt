package gj

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/** Delivers the stream's items, errors and completion on the Android main thread. */
fun <T> Observable<T>.toMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
