/*
 * A MaybeObserver that ignores subscription, completion and success, and prints an error's stack
 * trace only when AppConfig.debugEnabled is set.
 */
package app.events

import io.reactivex.MaybeObserver
import io.reactivex.disposables.Disposable
import config.AppConfig

class DebugObserver<T : Any> : MaybeObserver<T> {

    // Subscription callback; nothing is kept.
    override fun onSubscribe(d: Disposable) {
    }

    override fun onComplete() {
    }

    override fun onSuccess(value: T) {
    }

    override fun onError(e: Throwable) {
        if (AppConfig.debugEnabled) {
            e.printStackTrace()
        }
    }
}
