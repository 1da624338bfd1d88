/*
 * Terminal observer for both RxJava 2 and RxJava 3 that drops values and logs errors as warnings,
 * and on RxJava 3 keeps the upstream Disposable so it can cancel it. disposed flips once, and
 * upstream holds the Disposable until that flip takes it and disposes it.
 */
package rx

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import util.Logger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Observer with empty callbacks, to subscribe to a stream whose work happens in its operators.
 * Errors are logged so they don't reach the global error handler.
 *
 * It observes RxJava 2 and RxJava 3 streams alike. Subscribed to an RxJava 3 stream (with
 * subscribeWith), it is also that subscription's Disposable: [dispose] cancels the stream.
 */
open class ObserverAdapter<T : Any> : Observer<T>, io.reactivex.rxjava3.core.Observer<T>, io.reactivex.rxjava3.disposables.Disposable {
    private val upstream = AtomicReference<io.reactivex.rxjava3.disposables.Disposable?>()
    private val disposed = AtomicBoolean(false)

    override fun onSubscribe(d: Disposable) {
    }

    /**
     * Disposing before the subscription arrives cancels the upstream as soon as it does.
     */
    override fun onSubscribe(d: io.reactivex.rxjava3.disposables.Disposable) {
        if (disposed.get()) {
            d.dispose()
        } else {
            upstream.set(d)
        }
    }

    override fun onNext(value: T) {
    }

    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
        Logger.main.warn("Unhandled error in observer: %s", e)
    }

    override fun dispose() {
        // compareAndSet lets only the first call dispose; getAndSet also clears the stored
        // reference.
        if (disposed.compareAndSet(false, true)) {
            upstream.getAndSet(null)?.dispose()
        }
    }

    override fun isDisposed(): Boolean = disposed.get()
}
