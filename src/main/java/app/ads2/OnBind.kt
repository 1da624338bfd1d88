package app.ads2

import android.view.View
import io.reactivex.Observable
import util.bindTo

/** Ends the stream when [view] is detached from its window (see [bindTo]). */
fun <T> Observable<T>.onBind(view: View): Observable<T> = bindTo(view)
