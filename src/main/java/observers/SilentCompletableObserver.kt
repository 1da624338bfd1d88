/*
 * Implements CompletableObserver with empty callbacks, so completion and errors both end silently.
 */
package observers

import io.reactivex.CompletableObserver
import io.reactivex.disposables.Disposable

/**
 * Subscribes to a Completable whose outcome is handled by its own doOn callbacks; an error is
 * swallowed so it doesn't reach the global error handler.
 */
class SilentCompletableObserver : CompletableObserver {
    /**
     * The Disposable is not kept, so the subscription can't be cancelled through this observer.
     */
    override fun onSubscribe(d: Disposable) {}

    override fun onComplete() {}

    override fun onError(e: Throwable) {}
}
