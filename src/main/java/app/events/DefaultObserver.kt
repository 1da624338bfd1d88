/*
 * An Observer that is also a Disposable. An atomic reference moves from null to the subscription
 * and then to the DISPOSED marker, so dispose and onSubscribe may arrive in either order.
 */
package app.events

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import util.Logger

/**
 * An observer for streams that are run for their side effects: values are ignored, and errors are
 * logged instead of crashing the app. Subclasses override the callbacks they need.
 */
open class DefaultObserver<T> : Observer<T>, Disposable {
    /** The subscription this observer was given, so it can be disposed through the observer. */
    private val upstream = java.util.concurrent.atomic.AtomicReference<Disposable?>()

    /** Keeps [d]; if this observer was disposed before, [d] is disposed at once. */
    override fun onSubscribe(d: Disposable) {
        // compareAndSet fails when a subscription is already held or the marker is set, and in
        // both cases the incoming one is disposed.
        if (!upstream.compareAndSet(null, d)) {
            d.dispose()
        }
    }

    /** Ends the subscription (a stream subscribed with subscribeWith can be disposed this way). */
    override fun dispose() {
        // The swap returns the previous value once; null means nothing was subscribed yet, and the
        // marker is never disposed.
        upstream.getAndSet(DISPOSED)?.let { if (it !== DISPOSED) it.dispose() }
    }

    override fun isDisposed(): Boolean = upstream.get() === DISPOSED

    /**
     * A single sentinel compared by identity.
     */
    private object DISPOSED : Disposable {
        override fun dispose() {}

        override fun isDisposed(): Boolean = true
    }

    override fun onNext(value: T) {
    }

    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
        Logger.main.warn("Unhandled error in observer: %s", e)
    }
}
