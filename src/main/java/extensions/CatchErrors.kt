package extensions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Runs this request off the main thread and hands its items and its error to the main thread,
 * where the caller's handlers (which show dialogs and messages) can deal with them.
 */
fun <T> Observable<T>.catchErrors(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
