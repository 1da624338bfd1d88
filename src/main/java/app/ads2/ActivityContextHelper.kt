/*
 * Walks a view's context chain to its FlipboardActivity and ties Rx streams to a view's window
 * attachment or to an activity's destruction. The lookup helpers (findActivity, getActivity,
 * activityFrom, from) all rest on the same unwrapping loop, and bindTo and bindToLifecycle apply
 * the same RxLifecycle binding. bindToContext builds on bindToView, adding delivery on the Android
 * main thread.
 */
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
        // Views inflated with a themed or otherwise wrapped context do not hold the activity
        // directly, so each ContextWrapper is peeled off until the activity appears.
        var context: Context? = view.context
        while (context != null) {
            if (context is FlipboardActivity) {
                return context
            }
            // A context that is not a wrapper ends the walk with null; an application context ends
            // this way and reaches the throw below.
            context = (context as? ContextWrapper)?.baseContext
        }
        throw IllegalStateException("View is not shown in a FlipboardActivity")
    }

    /** The active-item state of the activity [view] is shown in (see [findActivity]). */
    @JvmStatic
    fun from(view: View): ActiveItemState = ActiveItemState(findActivity(view))

    /** [bindToView], delivered on the main thread, so the subscriber may update [view]. */
    @JvmStatic
    fun <T> bindToContext(source: Observable<T>, view: View): Observable<T> =
        bindToView(source, view).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())

    /**
     * Ties [source] to [view]: the returned stream completes when the view is detached from its
     * window, so its subscribers stop touching a view that is gone.
     */
    @JvmStatic
    fun <T> bindToView(source: Observable<T>, view: View): Observable<T> {
        // The detach signal is a cold stream: each subscription registers its own listener on the
        // view.
        val detached = Observable.create<Unit> { emitter ->
            val listener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}

                override fun onViewDetachedFromWindow(v: View) {
                    // Only a detach after subscription emits; a view already off its window keeps
                    // the source running until it is attached and detached again.
                    emitter.onNext(Unit)
                }
            }
            view.addOnAttachStateChangeListener(listener)
            // When takeUntil finishes or the subscriber disposes, this hook removes the listener,
            // so the view stops holding the emitter.
            emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
        }
        // takeUntil completes the result on the first detach signal and disposes the source at
        // that moment.
        return source.takeUntil(detached)
    }

    /** The activity [view] is shown in, as [findActivity]. */
    @JvmStatic
    fun getActivity(view: View): FlipboardActivity = findActivity(view)

    /** The activity [view] is shown in, the same as [findActivity]. */
    fun activityFrom(view: View): FlipboardActivity = findActivity(view)

    /** Ties [source] to [activity]: the stream ends when the activity is destroyed. */
    @JvmStatic
    fun <T> bindToLifecycle(source: Observable<T>, activity: FlipboardActivity): Observable<T> =
        source.compose(activity.lifecycleProvider().bindUntilEvent<T>(lifecycle.ActivityEvent.DESTROY))

    /**
     * Ties [source] to [activity]: the returned stream completes when the activity is destroyed,
     * so its subscribers stop touching a screen that is gone.
     */
    @JvmStatic
    fun <T> bindTo(source: Observable<T>, activity: FlipboardActivity): Observable<T> =
        source.compose(activity.lifecycleProvider().bindUntilEvent<T>(lifecycle.ActivityEvent.DESTROY))

    /**
     * Ties [source] to [activity] as [bindTo] does, so it completes when the activity is
     * destroyed; with no activity the stream is returned as it is.
     */
    @JvmStatic
    fun <T> bindToActivity(source: Observable<T>, activity: FlipboardActivity?): Observable<T> =
        if (activity == null) source else bindTo(source, activity)
}
