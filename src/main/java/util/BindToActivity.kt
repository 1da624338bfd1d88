package util

import flipboard.activities.FlipboardActivity
import io.reactivex.Observable

/** Ends the stream when [activity] is destroyed. */
fun <T> Observable<T>.bindTo(activity: FlipboardActivity): Observable<T> =
    compose(activity.lifecycleProvider().bindUntilEvent<T>(lifecycle.ActivityEvent.DESTROY))
