package util

import android.view.View
import io.reactivex.Observable

/** Ends the stream when [view] is detached from its window (the same as [bindTo]). */
fun <T> Observable<T>.bindLifecycle(view: View): Observable<T> = bindTo(view)
