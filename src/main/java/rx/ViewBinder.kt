package rx

import android.view.View
import app.ads2.ActivityContextHelper
import io.reactivex.ObservableTransformer

/** Ties streams to views. */
object ViewBinder {
    /**
     * Makes a stream complete when [view] is detached from its window, so its callbacks never run
     * against a view that is gone.
     */
    @JvmStatic
    fun <T> transformer(view: View): ObservableTransformer<T, T> =
        ObservableTransformer { upstream -> ActivityContextHelper.bindToView(upstream, view) }
}
