package util

import flipboard.activities.FlipboardActivity
import io.reactivex.Observable

/**
 * Ends the stream when [activity] leaves the lifecycle phase the stream was bound in (bound in
 * onCreate it ends at onDestroy).
 */
fun <T> Observable<T>.bindToLifecycle(activity: FlipboardActivity): Observable<T> =
    compose(activity.lifecycleProvider().bindToLifecycle<T>())
