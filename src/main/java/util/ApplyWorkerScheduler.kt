package util

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/** Does the work on the computation (worker) scheduler, for CPU-bound checks. */
fun <T> Observable<T>.applyWorkerScheduler(): Observable<T> = subscribeOn(Schedulers.computation())
