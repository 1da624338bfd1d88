package util

import flipboard.activities.FlipboardActivity
import io.reactivex.Observable

/** Ties streams to the life of a screen. */
object LifecycleObservables {
    /** [source], ending when [activity] is destroyed, so its subscribers stop touching a gone screen. */
    @JvmStatic
    fun <T> bindTo(source: Observable<T>, activity: FlipboardActivity): Observable<T> =
        app.ads2.ActivityContextHelper.bindTo(source, activity)
}
