package app.rx

import io.reactivex.Observable

/** This stream without its null values (a platform-typed answer may carry them). */
fun <T : Any> Observable<T?>.ignoreNulls(): Observable<T> =
    filter { it != null }.map { it!! }
