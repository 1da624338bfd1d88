/*
 * Moves delivery of RxJava results to the Android main thread, with one extension per stream type
 * and a Java-callable wrapper for Observable.
 */
package extensions

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Delivers the results on the Android main thread, so subscribers can touch views.
 */
fun <T> Observable<T>.observeOnMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** [observable] with its results delivered on the Android main thread. */
@JvmName("observeOnMainOf")
fun <T> observeOnMain(observable: Observable<T>): Observable<T> = observable.observeOnMain()

/**
 * Single, Maybe and Completable get the same switch; only delivery moves, and the work stays on
 * whatever thread subscribeOn chose.
 */
fun <T> Single<T>.observeOnMain(): Single<T> = observeOn(AndroidSchedulers.mainThread())

fun <T> Maybe<T>.observeOnMain(): Maybe<T> = observeOn(AndroidSchedulers.mainThread())

fun Completable.observeOnMain(): Completable = observeOn(AndroidSchedulers.mainThread())
