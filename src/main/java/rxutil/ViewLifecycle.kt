/*
 * Each binding subscribes to a detach signal built from an attach-state listener and cuts the
 * bound stream when that signal fires; one transformer serves all four RxJava 2 stream kinds.
 */
package rxutil

import android.view.View
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.CompletableTransformer
import io.reactivex.Maybe
import io.reactivex.MaybeSource
import io.reactivex.MaybeTransformer
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer

/**
 * Ties streams to a view: they end when the view is detached from its window.
 */
object ViewLifecycle {
    /** A transformer (for any kind of stream) that ends the stream when [view] is detached. */
    @JvmStatic
    fun <T> bind(view: View): ViewBinding<T> = ViewBinding(detaches(view))

    /**
     * Cold: each subscription adds its own listener, so only a detach that happens after
     * subscribing counts, and disposing removes the listener again.
     */
    private fun detaches(view: View): Observable<Unit> =
        Observable.create { emitter ->
            val listener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = Unit

                override fun onViewDetachedFromWindow(v: View) {
                    // Emits once and then completes, so every binding sees a single end signal.
                    emitter.onNext(Unit)
                    emitter.onComplete()
                }
            }
            view.addOnAttachStateChangeListener(listener)
            emitter.setCancellable { view.removeOnAttachStateChangeListener(listener) }
        }

    class ViewBinding<T> internal constructor(private val end: Observable<Unit>) :
        ObservableTransformer<T, T>, MaybeTransformer<T, T>, SingleTransformer<T, T>, CompletableTransformer {

        override fun apply(upstream: Observable<T>): ObservableSource<T> = upstream.takeUntil(end)

        override fun apply(upstream: Maybe<T>): MaybeSource<T> = upstream.takeUntil(end.firstElement())

        /**
         * When the view detaches, Single.takeUntil ends the Single with a CancellationException
         * instead of a value.
         */
        override fun apply(upstream: Single<T>): SingleSource<T> = upstream.takeUntil(end.firstOrError())

        /**
         * Whichever of the two completes first wins, so a detach disposes upstream and completes
         * downstream.
         */
        override fun apply(upstream: Completable): CompletableSource =
            Completable.ambArray(upstream, end.firstElement().ignoreElement())
    }
}
