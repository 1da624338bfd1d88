package observables

import io.reactivex.Observable

/** Observable helpers for Java-style callers. */
object ObservableExt {
    /**
     * [source] with its error turned into a plain completion, so the subscriber of a long-lived
     * stream (a section's feed events) is never sent onError.
     */
    @JvmStatic
    fun <T> ignoreErrors(source: Observable<T>): Observable<T> =
        source.onErrorResumeNext(Observable.empty())
}
