/*
 * Ends an Observable when a view leaves its window, using a one-shot detach signal as the
 * takeUntil trigger.
 */
package helpers

import android.view.View
import io.reactivex.Observable

/**
 * Ties the stream to [view]: it ends (without error) once the view is detached from its window,
 * so a result arriving later is not delivered to a view that is gone. A view that is not attached
 * yet keeps the stream until it is attached and detached again.
 */
fun <T> Observable<T>.bindUserActivities(view: View): Observable<T> =
    takeUntil(Observable.create<Unit> { emitter ->
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                // Emitting makes takeUntil complete the source stream; completing ends the trigger
                // too.
                emitter.onNext(Unit)
                emitter.onComplete()
            }
        }
        view.addOnAttachStateChangeListener(listener)
        // Runs when the trigger is disposed, which takeUntil does when the source finishes or the
        // subscriber disposes, so the listener does not outlive the subscription.
        emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
    })
