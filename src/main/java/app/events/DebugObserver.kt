package app.events

import ak.c_2
import config.AppConfig
import zj.i_2

class DebugObserver<T> : i_2<T> {

    // Subscription callback; nothing is kept.
    override fun a(d: c_2) {
    }

    override fun onComplete() {
    }

    override fun onSuccess(value: T) {
    }

    /**
     * Errors print only when debug is enabled; otherwise they are dropped.
     */
    override fun onError(e: Throwable) {
        if (AppConfig.debugEnabled) {
            e.printStackTrace()
        }
    }
}
