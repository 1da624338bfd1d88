package util

import android.view.View
import io.reactivex.Observable

/** Ends the stream when [view] is detached from its window. */
fun <T> Observable<T>.bindToView(view: View): Observable<T> = bindTo(view)
