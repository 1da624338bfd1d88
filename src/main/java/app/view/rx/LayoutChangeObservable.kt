package app.view.rx

import android.view.View
import com.jakewharton.rxbinding3.internal.checkMainThread
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

/**
 * Returns an observable that emits a [LayoutChangeEvent] with the new and old bounds
 * each time the view's layout changes.
 */
fun View.layoutChangeEvents(): Observable<LayoutChangeEvent> {
    return LayoutChangeObservable(this)
}

private class LayoutChangeObservable(
        private val view: View
) : Observable<LayoutChangeEvent>() {

    override fun subscribeActual(observer: Observer<in LayoutChangeEvent>) {
        // When checkMainThread(observer) is false, returns before any listener is created or added to the
        // view.
        if (!checkMainThread(observer)) return
        // The listener is handed to observer.onSubscribe before it is added to the view.
        val listener = LayoutChangeListener(view, observer).also { observer.onSubscribe(it) }
        view.addOnLayoutChangeListener(listener)
    }

    private class LayoutChangeListener(
            private val view: View,
            private val observer: Observer<in LayoutChangeEvent>
    ) : MainThreadDisposable(), View.OnLayoutChangeListener {

        /**
         * Removes only this listener; other layout listeners on the view stay attached.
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
            // Emits only while isDisposed is false; calls after that are dropped.
            if (!isDisposed) {
                // Carries both the new and the old bounds, e.g. right 100 to 120 gives right=120,
                // oldRight=100.
                val event = LayoutChangeEvent(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                observer.onNext(event)
            }
        }
    }
}
