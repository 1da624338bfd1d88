package flipboard.toolbox

import io.reactivex.rxjava3.core.Observable

/**
 * A value that may be missing, so a stream can carry "no value" (RxJava streams can't hold
 * null). [value] is null when missing.
 */
class NullableValue<T : Any>(val value: T?)

/**
 * Maps each value with [mapper], whose result may be null; the results travel wrapped, and
 * [unwrapNonNull] then drops the missing ones.
 */
fun <T : Any, R : Any> Observable<T>.mapNotNull(mapper: (T) -> R?): Observable<NullableValue<R>> =
    map { NullableValue(mapper(it)) }

/** The values present in a stream of [NullableValue]s, unwrapped; the missing ones are dropped. */
fun <R : Any> Observable<NullableValue<R>>.unwrapNonNull(): Observable<R> =
    filter { it.value != null }.map { it.value!! }
