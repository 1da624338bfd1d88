package util

import io.reactivex.Observable

/**
 * This stream with any error swallowed: an error ends it quietly, as if it had completed.
 */
fun <T> Observable<T>.ignoreErrors(): Observable<T> = onErrorResumeNext(Observable.empty())
