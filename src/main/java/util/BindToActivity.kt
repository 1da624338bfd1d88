package util

import flipboard.activities.BaseActivity
import io.reactivex.Observable

/** Ends the stream when [activity] is destroyed. */
fun <T> Observable<T>.bindTo(activity: BaseActivity): Observable<T> =
    compose(activity.lifecycleProvider().bindUntilEvent<T>(lifecycle.ActivityEvent.DESTROY))

/** This stream until [activity] is destroyed; the same as [bindTo]. */
fun <T> Observable<T>.bindToActivity(activity: BaseActivity): Observable<T> = bindTo(activity)
