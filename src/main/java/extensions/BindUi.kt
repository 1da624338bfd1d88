package extensions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/** Delivers the results on the main thread, where the UI may be updated. */
fun <T> Observable<T>.bindUi(): Observable<T> = observeOn(AndroidSchedulers.mainThread())
