package util

import android.view.View
import io.reactivex.Observable

/**
 * Ends the stream when [view] is detached from its window, so subscriptions made for a view do
 * not outlive it. A view that is not attached yet keeps the stream open until its first detach.
 */
fun <T> Observable<T>.bindTo(view: View): Observable<T> = compose(rxutil.ViewLifecycle.bind<T>(view))
