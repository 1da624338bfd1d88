package extensions

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/** Subscribes on the computation scheduler, for CPU-bound work such as encoding. */
fun <T> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())
