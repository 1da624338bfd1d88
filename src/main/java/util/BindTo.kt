package util

import android.view.View
import io.reactivex.Observable

/**
 * Ends the stream when [view] is detached from its window, so subscriptions made for a view do
 * not outlive it. A view that is not attached yet keeps the stream open until its first detach.
 */
fun <T> Observable<T>.bindTo(view: View): Observable<T> =
    takeUntil(
        Observable.create<Unit> { emitter ->
            val listener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = Unit

                override fun onViewDetachedFromWindow(v: View) {
                    emitter.onNext(Unit)
                    emitter.onComplete()
                }
            }
            view.addOnAttachStateChangeListener(listener)
            emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
        },
    )
