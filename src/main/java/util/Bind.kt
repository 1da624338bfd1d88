package util

import flipboard.activities.FlipboardActivity
import io.reactivex.Observable

/** This stream until [activity] is destroyed; the same as [bindTo]. */
fun <T> Observable<T>.bind(activity: FlipboardActivity): Observable<T> = bindTo(activity)
