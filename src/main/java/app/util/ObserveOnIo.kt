package app.util

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/** Delivers the items on the io scheduler, for network or disk work on them. */
fun <T> Observable<T>.observeOnIo(): Observable<T> = observeOn(Schedulers.io())
