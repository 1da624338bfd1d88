package extensions

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/** Subscribes on the io scheduler, so network and disk work runs off the main thread. */
fun <T> Observable<T>.subscribeIo(): Observable<T> = subscribeOn(Schedulers.io())

/** Subscribes on the io scheduler, so network and disk work runs off the main thread. */
fun <T> Single<T>.subscribeIo(): Single<T> = subscribeOn(Schedulers.io())
