package app.view.rx

import android.view.View
import android.view.ViewTreeObserver
import com.jakewharton.rxbinding3.internal.checkMainThread
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.MainThreadDisposable

/**
 * Returns an observable that emits each time the view's tree is drawn.
 */
fun View.draws(): Observable<Unit> {
    return DrawObservable(this)
}

private class DrawObservable(
        private val view: View
) : Observable<Unit>() {

    override fun subscribeActual(observer: Observer<in Unit>) {
        // When checkMainThread(observer) is false, returns before any listener is created or registered.
        if (!checkMainThread(observer)) return
        val listener = DrawListener(view, observer).also { observer.onSubscribe(it) }
        view.viewTreeObserver.addOnDrawListener(listener)
    }

    private class DrawListener(
            private val view: View,
            private val observer: Observer<in Unit>
    ) : MainThreadDisposable(), ViewTreeObserver.OnDrawListener {

        override fun onDispose() {
            // Reads viewTreeObserver again here rather than keeping the one used when adding the
            // listener.
            view.viewTreeObserver.removeOnDrawListener(this)
        }

        override fun onDraw() {
            // Emits only while not disposed.
            if (!isDisposed) {
                observer.onNext(Unit)
            }
        }
    }
}
