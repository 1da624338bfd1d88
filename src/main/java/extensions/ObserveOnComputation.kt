package extensions

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/** Delivers the items on the computation scheduler, for CPU-bound work on them. */
fun <T> Observable<T>.observeOnComputation(): Observable<T> = observeOn(Schedulers.computation())
