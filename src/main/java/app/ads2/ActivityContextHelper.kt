package app.ads2

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import flipboard.activities.FlipboardActivity
import io.reactivex.Observable

/** Finds the activity that views and contexts belong to. */
object ActivityContextHelper {
    /**
     * The activity [view] is shown in, looked up through its context's wrappers. Throws
     * IllegalStateException when the view is not in a FlipboardActivity.
     */
    @JvmStatic
    fun findActivity(view: View): FlipboardActivity {
        var context: Context? = view.context
        while (context != null) {
            if (context is FlipboardActivity) {
                return context
            }
            context = (context as? ContextWrapper)?.baseContext
        }
        throw IllegalStateException("View is not shown in a FlipboardActivity")
    }

    /**
     * Ties [source] to [view]: the returned stream completes when the view is detached from its
     * window, so its subscribers stop touching a view that is gone.
     */
    @JvmStatic
    fun <T> bindToView(source: Observable<T>, view: View): Observable<T> {
        val detached = Observable.create<Unit> { emitter ->
            val listener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}

                override fun onViewDetachedFromWindow(v: View) {
                    emitter.onNext(Unit)
                }
            }
            view.addOnAttachStateChangeListener(listener)
            emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
        }
        return source.takeUntil(detached)
    }
}
