/*
 * An RxJava function that fits flatMap or concatMap and expands each list into a stream of its
 * items; an empty list emits nothing and completes.
 */
package app.events

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/** Turns each emitted list into its elements, one emission each, in order. */
class DefaultMapper<T> : Function<List<T>, ObservableSource<T>> {
    override fun apply(list: List<T>): ObservableSource<T> = Observable.fromIterable(list)
}
