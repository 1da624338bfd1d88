package app.ads2

import android.view.View
import io.reactivex.Observable
import util.bindTo

/** Ends the stream when [view] is detached from its window, so it lives only as long as the view. */
fun <T> Observable<T>.with(view: View): Observable<T> = bindTo(view)
