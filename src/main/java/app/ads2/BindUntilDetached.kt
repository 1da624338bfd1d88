package app.ads2

import android.view.View
import io.reactivex.Observable
import util.bindTo

/** This stream, ended when [view] is detached from its window (see [bindTo]). */
fun <T> Observable<T>.bindUntilDetached(view: View): Observable<T> = bindTo(view)
