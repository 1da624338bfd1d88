/*
 * Passed to flatMap, each emitted list becomes its elements one by one; an empty list emits
 * nothing.
 */
package rx

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/** For flatMap: turns a list into an Observable of its elements, in order. */
class ListFlattener<T> : Function<List<T>, ObservableSource<T>> {
    override fun apply(list: List<T>): ObservableSource<T> = Observable.fromIterable(list)
}
