/*
 * Emits Unit each time a view is laid out, for subscribers that need only the signal and not the
 * bounds. Each subscription made on the main thread creates its own listener, which serves both as
 * the view's layout listener and as the subscriber's Disposable. Disposing it removes that
 * listener from the view.
 */
package app.view.rx

import android.view.View
import com.jakewharton.rxbinding3.internal.checkMainThread
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

/**
 * Returns an observable that emits each time the view's layout changes.
 */
fun View.layoutChanges(): Observable<Unit> {
    return LayoutChangesObservable(this)
}

private class LayoutChangesObservable(
        private val view: View
) : Observable<Unit>() {

    override fun subscribeActual(observer: Observer<in Unit>) {
        // When checkMainThread(observer) is false, returns before any listener is created or added to the
        // view.
        if (!checkMainThread(observer)) return
        val listener = LayoutChangesListener(view, observer).also { observer.onSubscribe(it) }
        view.addOnLayoutChangeListener(listener)
    }

    private class LayoutChangesListener(
            private val view: View,
            private val observer: Observer<in Unit>
    ) : MainThreadDisposable(), View.OnLayoutChangeListener {

        /**
         * MainThreadDisposable runs onDispose on the main thread, even when dispose() is called
         * from another thread.
         */
        override fun onDispose() {
            view.removeOnLayoutChangeListener(this)
        }

        override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
        ) {
            // Layout callbacks that arrive after disposal are dropped.
            if (!isDisposed) {
                observer.onNext(Unit)
            }
        }
    }
}
