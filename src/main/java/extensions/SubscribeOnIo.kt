/*
 * Moves subscription, and with it the upstream work, onto RxJava's IO scheduler for each stream
 * type, plus a wrapping form for Observable.
 */
package extensions

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Runs the upstream work (network, disk) on the IO scheduler.
 */
fun <T> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

/**
 * When a chain has several subscribeOn calls, the one nearest the source wins, so calling this
 * later does not move work that is already placed.
 */
fun <T> Single<T>.subscribeOnIo(): Single<T> = subscribeOn(Schedulers.io())

fun <T> Maybe<T>.subscribeOnIo(): Maybe<T> = subscribeOn(Schedulers.io())

fun Completable.subscribeOnIo(): Completable = subscribeOn(Schedulers.io())

/** [observable] with its work on the IO scheduler, for callers that wrap rather than chain. */
@JvmName("subscribeOnIoOf")
fun <T> subscribeOnIo(observable: Observable<T>): Observable<T> = observable.subscribeOnIo()
