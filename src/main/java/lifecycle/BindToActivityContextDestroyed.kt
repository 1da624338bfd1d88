package lifecycle

import android.view.View
import app.ads2.ActivityContextHelper
import io.reactivex.Observable

/**
 * Ends the stream when the activity that [view]'s context leads to is destroyed, so its callbacks
 * never run against a screen that is gone.
 */
fun <T> Observable<T>.bindToActivityContextDestroyed(view: View): Observable<T> =
    ActivityContextHelper.bindTo(this, ActivityContextHelper.findActivity(view))
